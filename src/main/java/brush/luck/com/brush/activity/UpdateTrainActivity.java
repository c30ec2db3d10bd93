/*
 * Wires each row of a training-point edit form to one click handler and fills the form from the
 * server before the user acts. Name and phone are edited in an inline dialog. Details and notice
 * round-trip through InputContentActivity. Logo and cover go through PictureSelector and then
 * uploadAvatar. Gallery images go through ImagesActivity and then uploads. These steps only change
 * fields and labels; the right-hand button checks name and phone, then edit sends the collected
 * state, and on success the caller receives RESULT_OK.
 */
package brush.luck.com.brush.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.dialog.ActionSheetDialog;
import brush.luck.com.brush.dialog.ActionSheetDialog.OnSheetItemClickListener;
import brush.luck.com.brush.dialog.ActionSheetDialog.SheetItemColor;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.FileUtils;
import brush.luck.com.brush.tools.MD5Util;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Edits an existing training point: loads its current values with train_info, lets the user change
 * each field through dialogs, sub-screens and image uploads, then submits everything at once with
 * edit.
 */
public class UpdateTrainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Id of the training point being edited, read from the "train_id" extra and sent with both
     * train_info and edit.
     */
    private String train_id="";

    private LinearLayout ll_back;
    private LinearLayout ll_right;
    private RelativeLayout rl_ac_name, rl_ac_phone, rl_shop_logo, rl_shop_photo, rl_sp_details, rl_images, rl_shop_notice;
    private TextView tv_ac_name, tv_ac_address, tv_ac_phone, tv_shop_name, tv_sp_details, tv_images, tv_notice;
    private File file;
    /**
     * Server path of the logo, taken from train_info or from a successful uploadAvatar with flag
     * 1, and sent unchanged by edit.
     */
    private String logo = "";
    /**
     * Server path of the cover, taken from train_info or from a successful uploadAvatar with flag
     * 2.
     */
    private String cover = "";
    private File photo_file;
    /**
     * Used only to delay showing the soft keyboard after an input dialog appears.
     */
    private Handler handler = new Handler();
    /**
     * Server paths of uploaded gallery images. train_info replaces the list with the server's
     * copy; uploads empties it and, when it succeeds, replaces it with the returned paths.
     */
    private List<String> imgs = new ArrayList<String>();
    /**
     * Which image row started the photo picker: 0 for logo, 1 for cover. It is set before
     * showPhotoDialog and read when request code 5 returns.
     */
    private int type;
    /**
     * Paths from ImagesActivity's list that start with "1". uploads does not upload them again,
     * and edit sends them after imgs.
     */
    private List<String> temp_imgs = new ArrayList<String>();
    /**
     * Slots for the scaled files of one uploads call, indexed by each path's position in the
     * selected list.
     */
    private File[] files = new File[9];
    private boolean isUpload = false;
    /**
     * Path returned by the most recent single-image upload, before it is copied into logo or
     * cover.
     */
    private String img = "";
    /**
     * The '#'-joined image list built by edit; it is reset at the start of each call.
     */
    private String ids = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_train);
        train_id=getIntent().getStringExtra("train_id");

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        rl_ac_name = (RelativeLayout) findViewById(R.id.rl_ac_name);
        ll_right = (LinearLayout) findViewById(R.id.ll_right);
        rl_ac_phone = (RelativeLayout) findViewById(R.id.rl_ac_phone);
        rl_shop_logo = (RelativeLayout) findViewById(R.id.rl_shop_logo);
        rl_shop_photo = (RelativeLayout) findViewById(R.id.rl_shop_photo);
        rl_sp_details = (RelativeLayout) findViewById(R.id.rl_sp_details);
        rl_images = (RelativeLayout) findViewById(R.id.rl_images);
        rl_shop_notice = (RelativeLayout) findViewById(R.id.rl_shop_notice);
        tv_ac_name = (TextView) findViewById(R.id.tv_ac_name);
        tv_ac_phone = (TextView) findViewById(R.id.tv_ac_phone);
        tv_shop_name = (TextView) findViewById(R.id.tv_shop_name);
        tv_ac_address = (TextView) findViewById(R.id.tv_ac_address);
        tv_sp_details = (TextView) findViewById(R.id.tv_sp_details);
        tv_images = (TextView) findViewById(R.id.tv_images);
        tv_notice = (TextView) findViewById(R.id.tv_notice);

        ll_back.setOnClickListener(this);
        rl_ac_name.setOnClickListener(this);
        rl_ac_phone.setOnClickListener(this);
        rl_shop_logo.setOnClickListener(this);
        rl_shop_photo.setOnClickListener(this);
        rl_sp_details.setOnClickListener(this);
        ll_right.setOnClickListener(this);
        rl_images.setOnClickListener(this);
        rl_shop_notice.setOnClickListener(this);

        // The request is asynchronous, so logo, cover and imgs keep their initial values until the
        // response arrives.
        train_info();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_right:
                // Both name and phone must pass Tools.isNull before edit runs; the first empty
                // field's message is shown and nothing is sent.
                if (Tools.isNull(tv_ac_name)) {
                    SimpleHUD.showErrorMessage(mContext, "请输入姓名");
                } else if (Tools.isNull(tv_ac_phone)) {
                    SimpleHUD.showErrorMessage(mContext, "请输入联系方式");
                } else {
                    edit(tv_ac_name.getText().toString().trim(), tv_ac_phone.getText().toString().trim());
                }
                break;
            case R.id.rl_ac_name:
                // Flag 1 makes the dialog edit the name row; flag 2 edits the phone row.
                showBaseDialog(1);
                break;
            case R.id.rl_ac_phone:
                showBaseDialog(2);
                break;
            case R.id.rl_images:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.setClass(mContext, ImagesActivity.class);
                // Hands imgs followed by temp_imgs to ImagesActivity as one new list, leaving both
                // as they are. The result comes back as request code 102.
                List<String> all = new ArrayList<String>(imgs);
                for (int i = 0; i < temp_imgs.size(); i++) {
                    all.add(temp_imgs.get(i));
                }
                bundle.putSerializable("imgs", (Serializable) all);
                intent.putExtras(bundle);
                // The returned list goes to uploads, which splits it again into imgs and
                // temp_imgs.
                startActivityForResult(intent, 102);
                break;
            case R.id.rl_shop_logo:
                // Type 0 routes the picked image to the logo and its status label tv_shop_name.
                type = 0;
                showPhotoDialog();
                break;
            case R.id.rl_shop_notice:
                intent = new Intent();
                bundle = new Bundle();
                String notice = tv_notice.getText().toString().trim();
                intent.setClass(mContext, InputContentActivity.class);
                bundle.putString("title", "培训点公告");
                bundle.putString("content", notice);
                intent.putExtras(bundle);
                // Request code 101 returns the notice text; 100 below returns the details text.
                startActivityForResult(intent, 101);
                break;
            case R.id.rl_shop_photo:
                // Type 1 routes the picked image to the cover and its status label tv_ac_address.
                type = 1;
                showPhotoDialog();
                break;
            case R.id.rl_sp_details:
                intent = new Intent();
                bundle = new Bundle();
                String details = tv_sp_details.getText().toString().trim();
                intent.setClass(mContext, InputContentActivity.class);
                bundle.putString("title", "培训点详情");
                bundle.putString("content", details);
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
                break;
        }
    }



    private void showBaseDialog(final int flag) {
        // The dialog is three quarters of the screen width; for example, a screen width of 1080
        // gives 810.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, WindowManager.LayoutParams.WRAP_CONTENT, R.layout.wind_dialog_xml,
                R.style.Theme_dialog);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        final TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
        final TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);
        switch (flag) {
            case 1:
                tv_msg.setText("填写姓名");
                tv_title.setText("请输入您的姓名");
                break;
            case 2:
                tv_msg.setText("填写联系电话");
                tv_title.setText("请输入您的联系方式");
                // Only the phone variant switches the input to a phone keypad; the name variant
                // keeps the layout's input type.
                et_name.setInputType(InputType.TYPE_CLASS_PHONE);
                break;

        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The 50 ms delay lets the dialog window take focus before the keyboard is
                // requested for et_name.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(et_name, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 50);
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = et_name.getText().toString().trim();
                // Blank input leaves the row's text unchanged, but the dialog still closes.
                if (!Tools.isNull(content)) {
                    switch (flag) {
                        case 1:
                            tv_ac_name.setText(content);
                            break;
                        case 2:
                            tv_ac_phone.setText(content);
                            break;

                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showLogoDialog() {
        new ActionSheetDialog(mContext).builder().setCancelable(false).setCanceledOnTouchOutside(true)
                .addSheetItem("拍照", SheetItemColor.Blue, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        takePhoto();
                    }
                }).addSheetItem("从相册中选择", SheetItemColor.Blue, new OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                selectPhoto();
            }
        }).show();
    }

    private void showPhotoDialog() {
        new ActionSheetDialog(mContext).builder().setCancelable(false).setCanceledOnTouchOutside(true)
                .addSheetItem("拍照", SheetItemColor.Blue, new OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        // The camera and gallery items both crop to a 1:1 square and both return
                        // under request code 5, so onActivityResult treats them the same way.
                        PictureSelector.create(UpdateTrainActivity.this)
                                .openCamera(PictureMimeType.ofImage())
                                .selectionMode(PictureConfig.SINGLE)
                                .enableCrop(true)
                                .isDragFrame(false)
                                .scaleEnabled(true)
                                .rotateEnabled(false)
                                .freeStyleCropEnabled(true)
                                .showCropGrid(false)
                                .isGif(true)
                                .withAspectRatio(1, 1)
                                .forResult(5);//结果回调onActivityResult code
                    }
                }).addSheetItem("从相册中选择", SheetItemColor.Blue, new OnSheetItemClickListener() {

            @Override
            public void onClick(int which) {
                PictureSelector.create(UpdateTrainActivity.this)
                        .openGallery(PictureMimeType.ofImage())
                        .selectionMode(PictureConfig.SINGLE)
                        .enableCrop(true)
                        .isDragFrame(false)
                        .scaleEnabled(true)
                        .rotateEnabled(false)
                        .freeStyleCropEnabled(true)
                        .showCropGrid(false)
                        .isGif(true)
                        .withAspectRatio(1, 1)
                        .forResult(5);//结果回调onActivityResult code
            }
        }).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so every field keeps its earlier value.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5:
                    try {
                        List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                        if (selectList != null && selectList.size() > 0) {
                            LocalMedia media = selectList.get(0);
                            String path = "";
                            // A cropped image is uploaded from its crop output; otherwise the
                            // original file path is used.
                            if (media.isCut()) {
                                path = media.getCutPath();
                            } else {
                                path = media.getPath();
                            }
                            file = new File(path);
                            // type decides both the status label and the uploadAvatar flag: type 0
                            // uses flag 1 (logo), and any other value uses flag 2 (cover).
                            if (type == 0) {
                                tv_shop_name.setText("上传中...");
                                uploadAvatar(file, 1);
                            } else {
                                tv_ac_address.setText("上传中...");
                                uploadAvatar(file, 2);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 100:
                    try {
                        if (data != null) {
                            String content = data.getStringExtra("content");
                            tv_sp_details.setText(content);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 101:
                    try {
                        if (data != null) {
                            String content = data.getStringExtra("content");
                            tv_notice.setText(content);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 102:
                    try {
                        if (data != null) {
                            // A size of 0 or a missing extra skips the upload, so imgs and
                            // temp_imgs stay as they were.
                            int size = data.getIntExtra("size", 0);
                            if (size > 0) {
                                tv_images.setText("上传中...");
                                List<String> mDataList = (List<String>) data.getSerializableExtra("mDataList");
                                uploads(mDataList);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    private void uploads(final List<String> mDataList) {
        // SHOW_DIALOG here is paired with CLOSE_DIALOG in both callbacks.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                // The progress dialog closes in both callbacks, so it does not stay open after a
                // failure.
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // The success count adds the server's returned paths to the kept temp_imgs
                    // entries. For example, two new files returned as two paths plus one kept
                    // entry shows 3.
                    imgs = (List<String>) data.get(HttpUtil.DATA);
                    int size = imgs.size() + temp_imgs.size();
                    tv_images.setText("已上传" + size + "张");
                } else {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        LinkedHashMap<String, File> file_params = new LinkedHashMap<>();
        // The request time is the first 10 digits of the millisecond clock, which are whole
        // seconds for current 13-digit values. The token is the MD5 of that time string followed
        // by HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // A fresh array on each call, so files from an earlier selection are never resent; imgs
        // stays empty until the upload succeeds.
        files = new File[9];
        imgs = new ArrayList<String>();
        temp_imgs.clear();
        // Paths starting with "1" are already uploaded; the rest are local files to upload
        for (int i = 0; i < mDataList.size(); i++) {
            String path = mDataList.get(i);
            if (!path.startsWith("1")) {
                File file = FileUtils.scal(Uri.parse(path));
                files[i] = file;
                file_params.put("imgs" + i, files[i]);
            } else {
                temp_imgs.add(path);
            }

        }
        controller.getData(HttpUtil.index_uploads, params, file_params);
    }


    private void uploadAvatar(File file, final int flag) {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // A successful upload returns a map whose "path" entry is the stored image's
                    // server path.
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    img = Tools.formatString(item.get("path"));
                    // Flag 1 fills logo and flag 2 fills cover; any other flag stores the path
                    // only in img.
                    switch (flag) {
                        case 1:
                            logo = img;
                            tv_shop_name.setText("已上传");
                            break;
                        case 2:
                            cover =img ;
                            tv_ac_address.setText("已上传");
                            break;
                    }
                } else {
                    // A non-success status leaves logo and cover unchanged, so edit still sends
                    // the earlier paths.
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, File> fileparams = new LinkedHashMap<String, File>();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        fileparams.put("img", file);
        controller.getData(HttpUtil.upload, params, fileparams);
    }

    private void edit(final String contact, final String phone) {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                    // RESULT_OK tells the starting screen the edit was saved before this screen
                    // closes.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, File> fileparams = new LinkedHashMap<String, File>();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The token is built the same way as in uploads: the first 10 digits of the millisecond
        // clock, hashed with HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("train_id", train_id);
        // logo and cover are sent as they are, including empty when neither train_info nor an
        // upload has set them.
        params.put("logo", logo);
        params.put("cover", cover);
        String details = tv_sp_details.getText().toString().trim();
        String notice = tv_notice.getText().toString().trim();
        params.put("phone", phone);
        params.put("contact", contact);
        // Empty details or notice are sent as an empty string rather than omitted.
        if (!Tools.isNull(details)) {
            params.put("content", details);
        } else {
            params.put("content", "");
        }
        if (!Tools.isNull(notice)) {
            params.put("notice", notice);
        } else {
            params.put("notice", "");
        }

        // Joins imgs and then temp_imgs, each followed by '#', and removes the last '#'. For
        // example, imgs [a, b] and temp_imgs [c] give "a#b#c", and two empty lists give "".
        ids = "";
        for (int i = 0; i < imgs.size(); i++) {
            ids += imgs.get(i) + "#";
        }
        for (int i = 0; i < temp_imgs.size(); i++) {
            ids += temp_imgs.get(i) + "#";
        }
        if (!Tools.isNull(ids)) {
            if (ids.endsWith("#")) {
                params.put("imgs", ids.substring(0, ids.length() - 1));
            } else {
                params.put("imgs", ids);
            }

        } else {
            params.put("imgs", "");
        }
        controller.getData(HttpUtil.train_edit, params, fileparams);
    }

    private void train_info() {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    String contact = Tools.formatString(item.get("contact"));
                    String phone = Tools.formatString(item.get("phone"));
                    String content = Tools.formatString(item.get("content"));
                    String notice = Tools.formatString(item.get("notice"));
                    // This replaces imgs with the server's list but leaves temp_imgs untouched.
                    imgs = (List<String>) item.get("imgs");
                    logo = Tools.formatString(item.get("logo"));
                    cover = Tools.formatString(item.get("cover"));
                    // Each label is overwritten only when the server value is non-empty, so layout
                    // defaults remain for blank fields.
                    if (!Tools.isNull(contact)) {
                        tv_ac_name.setText(contact);
                    }
                    if (!Tools.isNull(phone)) {
                        tv_ac_phone.setText(phone);
                    }
                    if (!Tools.isNull(content)) {
                        tv_sp_details.setText(content);
                    }
                    if (!Tools.isNull(notice)) {
                        tv_notice.setText(notice);
                    }
                    // Logo and cover show only an uploaded status, not the image itself.
                    if (!Tools.isNull(logo)) {
                        tv_shop_name.setText("已上传");
                    }
                    if (!Tools.isNull(cover)) {
                        tv_ac_address.setText("已上传");
                    }
                    tv_images.setText("已上传" + imgs.size() + "张");

                } else {
                    String msg = Tools.formatString(data.get(HttpUtil.MSG));
                    // Every failure message is shown except exactly "没有数据"; an empty message still
                    // produces a toast.
                    if (Tools.isNull(msg) || !msg.equals("没有数据")) {
                        T.showToast(mContext, msg);
                    }
                }

            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                T.showToast(mContext, "网络错误");
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        // Same time-and-key token as the other requests.
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("train_id", train_id);
        controller.getData(HttpUtil.train_info, params);
    }
}
