/*
 * Edits one shop's profile. On creation it fetches the current record for store_id from store_info
 * and fills the views. The user then changes the contact name and phone in dialogs, the details
 * and notice text in InputContentActivity, the logo and cover through a cropping picker, and the
 * facade images through ImagesActivity. Logo, cover and facade images are uploaded as soon as they
 * are chosen; the server paths come back into logo, cover and imgs, and facade paths that were
 * already uploaded sit in temp_imgs. Tapping ll_right sends the view texts and those stored paths
 * to store_edit, so an upload must finish before saving for its path to be included.
 */
package brush.luck.com.brush.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.dialog.ActionSheetDialog;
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

public class UpdateShopActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_back,ll_right;
    private RelativeLayout rl_ac_name;
    private RelativeLayout rl_ac_phone;
    private RelativeLayout rl_shop_logo;
    private RelativeLayout rl_shop_photo;
    private RelativeLayout rl_sp_details;
    private RelativeLayout rl_images;
    private RelativeLayout rl_shop_notice;
    //头像
    private File file;
    private TextView tv_ac_name;
    private TextView tv_ac_phone;
    private TextView tv_shop_name;
    private TextView tv_ac_address;
    private TextView tv_sp_details;
    private TextView tv_notice;
    private TextView tv_images;
    //回调相关
    private int type;//判断是上传背景1 还是头像0


    /**
     * Identifies the shop; read from the launching Intent's "store_id" extra and sent to both
     * store_info and store_edit.
     */
    private String store_id = "";

    /**
     * Server path of the logo, and below it the cover; filled by store_info, replaced by a
     * successful uploadAvatar, and sent unchanged by edit even when empty.
     */
    private String logo = "";
    private String cover = "";

    /**
     * Main-thread handler used only to delay the soft keyboard request in showBaseDialog.
     */
    private Handler handler = new Handler();

    //门面
    private List<String> imgs = new ArrayList<>();
    //以前的
    private List<String> temp_imgs = new ArrayList<>();
    /**
     * Scaled files for the pending facade upload, indexed by each path's position in the list from
     * ImagesActivity, so only positions 0 to 8 fit.
     */
    private File[] files = new File[9];

    private boolean isUpload = false;
    /**
     * Last path returned by uploadAvatar, copied into logo or cover.
     */
    private String img = "";
    /**
     * The '#'-joined facade paths that edit builds for its imgs parameter.
     */
    private String ids = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_shop);
        // Null when the launching Intent has no such extra; it is then passed on as a null map
        // value.
        store_id = getIntent().getStringExtra("store_id");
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


        // Starts the asynchronous load; the views keep their layout defaults until a successful
        // response arrives.
        store_info();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_right:
                // Saving is refused while Tools.isNull flags the name or phone view; details,
                // notice and images may stay empty.
                if (Tools.isNull(tv_ac_name))
                {
                    SimpleHUD.showErrorMessage(mContext,"请输入姓名");
                    return;
                }
                if (Tools.isNull(tv_ac_phone))
                {
                    SimpleHUD.showErrorMessage(mContext,"请输入联系方式");
                    return;
                }

                // The trimmed texts become contact and phone; edit reads everything else from
                // fields and views itself.
                edit(tv_ac_name.getText().toString().trim(),tv_ac_phone.getText().toString().trim());
                break;
            case R.id.rl_ac_name:
                // Flag 1 edits the name view, flag 2 the phone view.
                showBaseDialog(1);
                break;
            case R.id.rl_ac_phone:
                showBaseDialog(2);
                break;
            case R.id.rl_shop_logo:
                // The logo and the cover share request code 5, so type must be set before the
                // picker opens; onActivityResult reads it to choose the upload, 0 for the logo and
                // 1 for the cover.
                type = 0;
                showPhotoDialog();
                break;
            case R.id.rl_shop_photo:
                type = 1;
                showPhotoDialog();
                break;
            case R.id.rl_sp_details:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                String details = tv_sp_details.getText().toString().trim();
                intent.setClass(mContext, InputContentActivity.class);
                bundle.putString("title", "店铺详情");
                bundle.putString("content", details);
                intent.putExtras(bundle);
                // Request codes 100, 101 and 102 pick the branch in onActivityResult, which reads
                // the edited text back from the "content" extra.
                startActivityForResult(intent, 100);
                break;
            case R.id.rl_images:
                intent = new Intent();
                bundle = new Bundle();
                intent.setClass(mContext, ImagesActivity.class);
                // The screen gets every image the shop keeps: new uploads, then kept ones.
                List<String> all = new ArrayList<>(imgs);
                all.addAll(temp_imgs);
                bundle.putSerializable("imgs", (Serializable) all);
                intent.putExtras(bundle);
                startActivityForResult(intent, 102);
                break;
            case R.id.rl_shop_notice:
                intent = new Intent();
                bundle = new Bundle();
                String notice = tv_notice.getText().toString().trim();
                intent.setClass(mContext, InputContentActivity.class);
                bundle.putString("title", "店铺公告");
                bundle.putString("content", notice);
                intent.putExtras(bundle);
                startActivityForResult(intent, 101);
                break;

        }
    }


    /**
     * Shows a one-field input dialog for the name (flag 1) or phone (flag 2); its width is three
     * quarters of MyApplication.screenWidth in integer math, e.g. 1080 gives 810.
     */
    private void showBaseDialog(final int flag) {
        final CustomDialog dialog;
        dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3/4,
                ViewGroup.LayoutParams.WRAP_CONTENT, R.layout.wind_dialog_xml, R.style.Theme_dialog);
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
                // Only the phone case switches the field to phone input; the name keeps the
                // layout's input type.
                et_name.setInputType(InputType.TYPE_CLASS_PHONE);
                break;

        }


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface aDialog) {

                // The keyboard is requested 50 ms after the dialog appears, so that the EditText's
                // window is already on screen when showSoftInput runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 获取焦点 / 显示软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(et_name, InputMethodManager.SHOW_IMPLICIT);
                    }

                }, 50);

            }
        });


        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input leaves the target view unchanged, but the dialog is dismissed either
                // way.
                String content = et_name.getText().toString().trim();

                //通过dialog的本身改变界面
                if (!Tools.isNull(content)) {
                    switch (flag) {
                        case 1:
                            tv_ac_name.setText(content);
                            break;
                        case 2:
                            tv_ac_phone.setText(content);
                            break;
                        default:
                            break;
                    }


                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Offers camera or gallery and hands the choice to the inherited takePhoto and selectPhoto
     * methods.
     */
    private void showLogoDialog() {
        new ActionSheetDialog(mContext).builder()
                .setCancelable(false)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                takePhoto();

                            }
                        })
                .addSheetItem("从相册中选择", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                selectPhoto();
                            }
                        }).show();
    }

    /**
     * Both choices open the picker for a single image with a 1:1 crop and report back under
     * request code 5, so the type set just before decides what the result is used for.
     */
    private void showPhotoDialog() {
        new ActionSheetDialog(mContext).builder()
                .setCancelable(false)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                PictureSelector.create(UpdateShopActivity.this)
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
                                        .forResult(5);
                            }
                        })
                .addSheetItem("从相册中选择", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                PictureSelector.create(UpdateShopActivity.this)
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
                                        .forResult(5);
                            }
                        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled child screens are ignored entirely, so the views and stored paths stay as they
        // were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5://拍照或相册选择
                    try {

                        List<LocalMedia> selectList;
                        // Only the first item is used, since the picker runs in single mode; an
                        // empty or missing list does nothing.
                        selectList = PictureSelector.obtainMultipleResult(data);
                        if (selectList != null && selectList.size() > 0) {
                            LocalMedia media = selectList.get(0);
                            String path;
                            if (media.isCut()) {
                                //裁剪过
                                path = media.getCutPath();
                            } else {
                                //原图地址
                                path = media.getPath();
                            }
                            file = new File(path);

                            // type 0 uploads as flag 1 (logo, status in tv_shop_name); any other
                            // value uploads as flag 2 (cover, status in tv_ac_address). The
                            // uploading text stays if the upload fails.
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

                        // A missing "content" extra yields null, which setText shows as empty
                        // text.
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
                            // A size of 0, or no such extra, skips the upload and leaves imgs and
                            // temp_imgs as they were.
                            int size = data.getIntExtra("size", 0);
                            if (size > 0) {
                                tv_images.setText("上传中...");
                                // mDataList mixes already-uploaded and newly chosen paths; uploads
                                // splits them.
                                List<String> mDataLis = (List<String>) data.getSerializableExtra("mDataList");
                                uploads(mDataLis);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;

            }
        }


    }


    //上传门面
    private void uploads(final List<String> mDataLis) {
        // SHOW_DIALOG is sent before the request, and both callbacks send CLOSE_DIALOG when it ends.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Status is compared as text against HttpUtil.SUCCEED; any other status shows the
                // server's message, and the image count is not updated.
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {

                    // imgs becomes the server's DATA list, which holds no kept paths, so the count
                    // adds temp_imgs: 2 returned paths and 3 kept ones show 5.
                    imgs = (List<String>) data.get(HttpUtil.DATA);

                    int size = imgs.size()+temp_imgs.size();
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
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        LinkedHashMap<String, File> file_params = new LinkedHashMap<>();
        // Cutting the 13-digit millisecond clock to its first 10 digits drops the last three, i.e.
        // whole seconds; the token is the MD5 of that text followed by HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));

        // Both collections are rebuilt from mDataLis on every call, so images removed in
        // ImagesActivity are dropped here as well. imgs stays empty until the upload succeeds.
        files = new File[9];
        imgs = new ArrayList<>();
        temp_imgs.clear();
        for (int i = 0; i < mDataLis.size(); i++) {
            String path = mDataLis.get(i);
            //还没上传的
            if (!path.startsWith("1")) {
                // Every other path is scaled by FileUtils.scal and sent under "imgs" plus its list
                // index, so the keys skip kept positions: a list of [new, kept, new] sends imgs0
                // and imgs2.
                File file = FileUtils.scal(Uri.parse(path));
                files[i] = file;
                file_params.put("imgs" + i, files[i]);
            } else {
                // Kept paths are not sent again; edit later joins them after the server's paths.
                temp_imgs.add(path);
            }
        }



        // If every path was kept, the request still goes out, with no files.
        dataController.getData(HttpUtil.index_uploads,params, file_params);
    }


    /**
     * Uploads one image and keeps the returned path: flag 1 fills logo, flag 2 fills cover. On an
     * error status or a network failure a toast is shown and the field keeps its old value.
     */
    private void uploadAvatar(final File file, final int flag) {
        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {

                    // DATA is read as a map whose "path" entry is the uploaded file's server path.
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    img = Tools.formatString(item.get("path"));
                    switch (flag) {
                        case 1:
                            logo = img;
                            tv_shop_name.setText("已上传");
                            break;
                        case 2:
                            cover = img;
                            tv_ac_address.setText("已上传");
                            break;
                    }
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
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        fileparams.put("img", file);
        dataController.getData(HttpUtil.upload,params, fileparams);
    }


    //保存修改
    private void edit(final String contact,final String phone) {

        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {

                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));

                    // Only a successful save closes the screen and reports RESULT_OK; on failure
                    // everything entered stays for another try.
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

        //获取时间戳
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));

        // logo and cover go out as stored, so an empty value is sent as an empty string.
        params.put("store_id",store_id);
        params.put("logo", logo);
        params.put("cover", cover);

        String details = tv_sp_details.getText().toString().trim();
        String notice = tv_notice.getText().toString().trim();
        params.put("phone", phone);
        params.put("contact", contact);

        // Blank details and notice are sent as empty strings rather than left out.
        if (!Tools.isNull(details))
        {
            params.put("content",details);
        }else {
            params.put("content","");
        }
        if (!Tools.isNull(notice))
        {
            params.put("notice",notice);
        }else {
            params.put("notice","");
        }

        //拼接门面上传
        ids = "";
        // Server paths come first, then kept ones, each followed by '#', and the trailing '#' is
        // cut below: imgs [a, b] and temp_imgs [c] give "a#b#c", and two empty lists give "".
        for (int i=0;i<imgs.size();i++) {
            ids = ids +imgs.get(i)+"#";
        }
        for (int i=0;i<temp_imgs.size();i++) {
            ids = ids +temp_imgs.get(i)+"#";
        }

        if (!Tools.isNull(ids))
        {

            if (ids.endsWith("#")) {
                params.put("imgs", ids.substring(0,ids.length()-1));
            } else {
                params.put("imgs", ids);
            }
        }else {
            params.put("imgs","");
        }

        // fileparams stays empty; images were uploaded earlier and are referenced here only by
        // path.
        dataController.getData(HttpUtil.store_edit,params, fileparams);
    }

    //获取店铺信息
    private void store_info() {
        // Fills the fields and views from the shop record; a view is only overwritten when its
        // value is not blank, so layout defaults remain otherwise.
        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {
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
                    // imgs takes the shop's stored image paths while temp_imgs stays empty, so
                    // until the next ImagesActivity round a save sends only these.
                    imgs = (List<String>) item.get("imgs");
                    logo = Tools.formatString(item.get("logo"));
                    cover = Tools.formatString(item.get("cover"));

                    if (!Tools.isNull(contact))
                    {
                        tv_ac_name.setText(contact);
                    }
                    if (!Tools.isNull(phone))
                    {
                        tv_ac_phone.setText(phone);
                    }
                    if (!Tools.isNull(content))
                    {
                        tv_sp_details.setText(content);
                    }
                    if (!Tools.isNull(notice))
                    {
                        tv_notice.setText(notice);
                    }

                    if (!Tools.isNull(logo))
                    {
                        tv_shop_name.setText("已上传");
                    }

                    if (!Tools.isNull(cover))
                    {
                        tv_ac_address.setText("已上传");
                    }

                    // The count here covers imgs alone, since temp_imgs is still empty at load
                    // time.
                    tv_images.setText("已上传"+imgs.size()+"张");




                } else {
                    String msg = Tools.formatString(data.get(HttpUtil.MSG));
                    // "没有数据" is not shown to the user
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
        // The token here comes from MD5Util.MD5 rather than MD5.Md5, and the request sends no file
        // map.
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));

        params.put("authToken", sp.getString("authToken", ""));
        params.put("store_id",store_id);

        dataController.getData(HttpUtil.store_info, params);
    }
}
