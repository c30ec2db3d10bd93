/*
 * Lets the user pick one certificate photo by camera or gallery, preview it, and upload it with
 * the signed request fields. Both picker routes return under request code 5, and onActivityResult
 * stores the chosen file and shows it; until that file exists the upload button only shows a
 * toast. On a successful reply the server's path goes back to the caller as the "path" extra with
 * RESULT_OK and the screen closes; any other reply shows the server message and keeps the screen
 * open.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import brush.luck.com.brush.R;
import brush.luck.com.brush.dialog.ActionSheetDialog;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 认证证件（flag 1 身份证、2 营业执照、3 品牌授权证件、4 品牌授权方证明）：拍照或从相册选一张，上传（upload），返回 path
 */
public class AuthenticationActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_image;
    private Button btn_upload;
    /**
     * Set only by onActivityResult; a later pick replaces the earlier one.
     */
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        // The passed title names the document in both the heading and the hint, e.g. 身份证 gives
        // 请上传清晰的身份证照片.
        String title = Tools.formatString(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_tip)).setText("请上传清晰的" + title + "照片");
        iv_image = (ImageView) findViewById(R.id.iv_image);
        btn_upload = (Button) findViewById(R.id.btn_upload);
        findViewById(R.id.ll_back).setOnClickListener(this);
        iv_image.setOnClickListener(this);
        btn_upload.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.iv_image:
                new ActionSheetDialog(mContext).builder().setCancelable(false).setCanceledOnTouchOutside(true)
                        .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // Single selection, so at most one item comes back.
                                PictureSelector.create(AuthenticationActivity.this).openCamera(PictureMimeType.ofImage())
                                        .selectionMode(PictureConfig.SINGLE).forResult(5);
                            }
                        }).addSheetItem("从相册中选择", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                PictureSelector.create(AuthenticationActivity.this).openGallery(PictureMimeType.ofImage())
                                        .selectionMode(PictureConfig.SINGLE).forResult(5);
                            }
                        }).show();
                break;
            case R.id.btn_upload:
                if (file == null) {
                    T.showToast(mContext, "请先选择证件照片");
                } else {
                    upload();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled picker, leaves the previous file and preview
        // unchanged.
        if (resultCode == RESULT_OK && requestCode == 5) {
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList != null && selectList.size() > 0) {
                LocalMedia media = selectList.get(0);
                // A cropped result uses its cut path, otherwise the original path.
                file = new File(media.isCut() ? media.getCutPath() : media.getPath());
                Glide.with(mContext).load(file).into(iv_image);
            }
        }
    }

    /** 上传证件照片 */
    private void upload() {
        // Both callbacks below close the dialog again.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(status.getContentAsString());
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // The success body carries a data object whose path is what the caller
                    // receives.
                    HashMap<String, Object> data = (HashMap<String, Object>) map.get(HttpUtil.DATA);
                    Intent intent = new Intent();
                    intent.putExtra("path", Tools.formatString(data.get("path")));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // The file is kept, so the user can retry the upload.
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        LinkedHashMap<String, File> fileparams = new LinkedHashMap<String, File>();
        // The first ten digits of the millisecond clock are the seconds, e.g. 1234567890123 gives
        // 1234567890; the token is the MD5 of that string joined with the shared key, and time is
        // sent alongside it.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // The photo is sent under the field name img.
        fileparams.put("img", file);
        controller.getDatas(HttpUtil.upload, params, fileparams);
    }
}
