/*
 * Lets the user publish a video whose address arrives in the "url" intent extra, with a square
 * cover image, a title, an optional description and a category. The cover comes from the camera or
 * gallery through PictureSelector under request code 5, and onActivityResult shows it and uploads
 * it at once. A successful upload stores the server's path in imgPath. The publish button sends
 * nothing until imgPath and the title are both non-empty, then create_video posts everything with
 * a time-based token. An upload answered with the not-logged-in status logs the user out of the
 * chat service and opens the login screen.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.DialogBaseAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.ConstantSet;
import brush.luck.com.brush.tools.SDCardUtils;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.bumptech.glide.Glide;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 发布视频界面
 */
public class FillintheVideoActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The temporary file name is appended directly to this value, so it must end with a path
     * separator or the name merges into the last folder name.
     */
    private static final String IMAGE_FILE_LOCATION = ConstantSet.LOCALFILE;
    /**
     * Starts as the temporary file under IMAGE_FILE_LOCATION and is replaced by the chosen cover
     * image in onActivityResult, just before that image is uploaded.
     */
    private File file;
    private Uri imageUri;
    private ImageView iv_image;
    private LinearLayout ll_back,ll_right, ll_camera;
    private RelativeLayout rl_type;
    private EditText et_title,et_content;
    private TextView tv_type;
    /**
     * The order of these labels must match the position-to-code switch in showBaseDialog, where
     * positions 0 to 3 become codes "1" to "4".
     */
    private String[] types = {"视频集锦", "比赛视频", "教学视频", "其他"};
    /**
     * The default "4" is the code of the last label, so publishing without opening the category
     * dialog sends the "other" category.
     */
    private String type = "4";//类型  1.集锦 2.比赛 3.教程 4.其他
    /**
     * urlValue is passed unchanged as the "url" parameter; imgPath stays empty until the server
     * returns a cover path, and the publish button checks it.
     */
    private String urlValue="",imgPath="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fillinthe_video);

        // Whatever is read here, including null when the extra is missing, reaches create_video
        // unchanged.
        urlValue = getIntent().getStringExtra("url");

        iv_image = (ImageView) findViewById(R.id.iv_image);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_right = (LinearLayout) findViewById(R.id.ll_right);
        ll_camera = (LinearLayout) findViewById(R.id.ll_camera);
        rl_type = (RelativeLayout) findViewById(R.id.rl_type);
        et_title = (EditText) findViewById(R.id.et_title);
        tv_type = (TextView) findViewById(R.id.tv_type);
        et_content = (EditText) findViewById(R.id.et_content);

        ll_back.setOnClickListener(this);
        ll_right.setOnClickListener(this);
        rl_type.setOnClickListener(this);
        ll_camera.setOnClickListener(this);
        iv_image.setOnClickListener(this);

        // The folder is created first so that the temporary file path built below points into an
        // existing directory.
        file = new File(IMAGE_FILE_LOCATION);
        if (!file.exists()) {
            SDCardUtils.makeRootDirectory(IMAGE_FILE_LOCATION);
        }

        file = new File(IMAGE_FILE_LOCATION + "userTemp.jpg");
        imageUri = Uri.fromFile(file);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_camera:
                // The placeholder and the shown cover open the same chooser, so tapping an
                // existing cover replaces it with a new upload.
                new PopupWindows(mContext, view);
                break;
            case R.id.iv_image:
                new PopupWindows(mContext, view);
                break;
            case R.id.ll_right:
                String title = et_title.getText().toString().trim();
                String contents = et_content.getText().toString().trim();
                // imgPath is empty while an upload is pending or after one failed, so this check
                // also blocks publishing until the server has answered with the cover's path; the
                // title is checked only after it.
                if (Tools.isNull(imgPath)){
                    SimpleHUD.showInfoMessage(mContext, "请上传视频封面");
                    return;
                }
                if (Tools.isNull(title)){
                    SimpleHUD.showInfoMessage(mContext, "请输入视频标题");
                    return;
                }
                // The description is optional and an empty one is still sent, as an empty string.
                if (Tools.isNull(contents)){
                    contents = "";
                }
                create_video(title,contents,urlValue,imgPath,type);
                break;
            case R.id.rl_type:
                showBaseDialog(types);
                break;
            default:
                break;
        }
    }

    //弹出图片来源选择菜单
    public class PopupWindows extends PopupWindow {

        /**
         * The popup fills the screen and is anchored to the bottom of the tapped view. Being
         * focusable and outside-touchable with a background drawable lets a touch outside the
         * panel or the back key close it.
         */
        public PopupWindows(final Context mContext, View parent) {
            super(mContext);
            View view = View.inflate(mContext, R.layout.item_popupwindows, null);
            final LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            this.setWidth(LayoutParams.MATCH_PARENT);
            this.setHeight(LayoutParams.MATCH_PARENT);
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(view);
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            this.update();

            Button btn_camera = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button btn_photo = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button btn_cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);

            btn_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Camera and gallery both use request code 5 and the same settings, so
                    // onActivityResult treats them alike. The 1:1 aspect ratio makes the cropped
                    // cover square, and the popup is closed right after the picker starts.
                    PictureSelector.create(FillintheVideoActivity.this)
                            .openCamera(PictureMimeType.ofImage())
                            .selectionMode(PictureConfig.SINGLE)
                            .enableCrop(true)// 是否裁剪 true or false
                            .isDragFrame(false)// 是否可拖动裁剪框(固定)
                            .scaleEnabled(true)// 裁剪是否可放大缩小图片
                            .rotateEnabled(false)//裁剪是否可旋转
                            .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                            .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                            .isGif(true)// 是否显示gif图片
                            .withAspectRatio(1,1)
                            .forResult(5);
                    PopupWindows.this.dismiss();
                }
            });
            btn_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PictureSelector.create(FillintheVideoActivity.this)
                            .openGallery(PictureMimeType.ofImage())
                            .selectionMode(PictureConfig.SINGLE)
                            .enableCrop(true)// 是否裁剪 true or false
                            .isDragFrame(false)// 是否可拖动裁剪框(固定)
                            .scaleEnabled(true)// 裁剪是否可放大缩小图片
                            .rotateEnabled(false)//裁剪是否可旋转
                            .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                            .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                            .isGif(true)// 是否显示gif图片
                            .withAspectRatio(1,1)
                            .forResult(5);
                    PopupWindows.this.dismiss();
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel plays the hide animation on the inner panel and dismisses only in
                    // onAnimationEnd, so the panel finishes moving before the window disappears.
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.pophidden_anim);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            PopupWindows.this.dismiss();
                        }
                    });
                    ll_popup.startAnimation(animation);
                }
            });

            // The entry animation runs once, as soon as the popup is built and shown.
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.popshow_anim);
            ll_popup.startAnimation(animation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageData) {
        super.onActivityResult(requestCode, resultCode, imageData);
        // Any result other than RESULT_OK, such as a cancelled pick, leaves the current cover and
        // imgPath as they were.
        if (resultCode == RESULT_OK){
            switch (requestCode) {
                case 5://图片选择
                    try {
                        // Only the first item is used; single selection mode yields at most one.
                        List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(imageData);
                        if (selectList!=null&&selectList.size()>0) {
                            LocalMedia media = selectList.get(0);

                            String avatarPath;
                            // The cropped copy is used when cropping was applied, otherwise the
                            // original file.
                            if (media.isCut()) {//是否开启裁剪功能
                                avatarPath = media.getCutPath();
                            } else {
                                avatarPath = media.getPath();
                            }

                            file = new File(avatarPath);
                            iv_image.setVisibility(View.VISIBLE);

                            Glide.with(mContext).load(avatarPath).into(iv_image);
                            ll_camera.setVisibility(View.GONE);

                            // Clearing imgPath before the upload stops the previous server path
                            // from being published with the new image on screen; if the upload
                            // fails it stays empty and publishing asks for a cover again.
                            imgPath = "";
                            uploadAvatar(file);
                        }
                    } catch (Exception e) {
                        // A failure while reading the result or starting the upload is only
                        // logged; the image may already be shown while imgPath stays empty.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    //展示基本数据dialog
    private void showBaseDialog(final String[] list) {

        // The dialog is three quarters of the screen width by one third of its height, for example
        // 810 by 640 on a 1080 by 1920 screen.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 3, R.layout.dialog_base, R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        ListView lv = (ListView) dialog.findViewById(R.id.lv);

        title.setText("请选择视频类型");

        DialogBaseAdapter adapter = new DialogBaseAdapter(mContext,list);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The tapped label is shown in tv_type and its position becomes the type code,
                // e.g. tapping "比赛视频" at position 1 sets type to "2".
                String values = list[i];

                switch (i){
                    case 0:
                        type = "1";
                        break;
                    case 1:
                        type = "2";
                        break;
                    case 2:
                        type = "3";
                        break;
                    case 3:
                        type = "4";
                        break;
                }

                tv_type.setText(values);
                dialog.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /*
    发布视频
     */
    private void create_video(String title,String content,String url,String avatar,String type) {

        // SHOW_DIALOG is sent before the request and CLOSE_DIALOG in both callbacks; keep them paired
        // on every path.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        // On a successful status the server's message is shown, RESULT_OK is set so the calling
        // screen can tell a video was published, and the activity closes; any other status only
        // shows the message and keeps the form filled in.
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> dataMap = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(dataMap.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                            T.showToast(mContext, Tools.formatString(dataMap.get(HttpUtil.MSG)));
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            T.showToast(mContext, Tools.formatString(dataMap.get(HttpUtil.MSG)));
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        T.showToast(mContext, "网络错误");
                    }
                });
        // LinkedHashMap keeps the parameters in the order they are put.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // time is the first ten digits of the millisecond clock, i.e. whole seconds while the
        // clock has 13 digits: 1234567890123 gives "1234567890". The token is the MD5 of that
        // string followed by HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0,
                10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("title", title);
        params.put("content", content);
        params.put("url", url);
        params.put("avatar", avatar);
        params.put("type", type);

        controller.getData(HttpUtil.video_create, params);
    }

    /**
     * Sends the cover as the file parameter "img" to HttpUtil.upload together with the same token,
     * time and authToken fields, and on success stores the returned path in imgPath for
     * create_video.
     */
    private void uploadAvatar(File file) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> dataMap = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(dataMap.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                            //取出返回的图片地址
                            HashMap<String, Object> imgmap = (HashMap<String, Object>) dataMap.get(HttpUtil.DATA);
                            imgPath = Tools.formatString(imgmap.get("path"));
                        }  else if (Tools.formatString(dataMap.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)){
                            // A not-logged-in answer ends the session instead of showing the
                            // server's message.
                            Hxlogout();
                        }else {
                            T.showToast(mContext, Tools.formatString(dataMap.get(HttpUtil.MSG)));
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        T.showToast(mContext, "网络错误");
                    }
                });
        LinkedHashMap<String, File> fileparams = new LinkedHashMap<String, File>();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0,10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        fileparams.put("img", file);

        controller.getData(HttpUtil.upload, params, fileparams);
    }

    //退出环信登录
    private void Hxlogout(){
        // UI work in both callbacks goes through runOnUiThread before touching views or starting
        // activities. On success the login screen opens, every saved preference is cleared through
        // edit and committed, and this screen closes; on error only a toast appears and the user
        // stays here.
        EMChatManager.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        startAct(LoginActivity.class);
                        edit.clear();
                        edit.commit();
                        finish();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(final int code, final String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        T.showToast(mContext, "unbind devicetokens failed");
                    }
                });
            }
        });
    }
}
