/*
 * Runs a form screen that creates a new activity or, when started with the extra "type" set to 1,
 * edits an existing one whose values arrive in a serialized map. Each row opens an input route:
 * text dialogs for name, address, phone, details and notice, a three-wheel province/city/district
 * popup fed by FindCityDB, a shared date picker for start, end and deadline, and PictureSelector
 * or ImagesActivity for the cover and photos. Picked pictures are uploaded at once, and the
 * returned path or IDs are kept in fields. The submit button checks the labels in a fixed order
 * and then posts every field to the create or edit endpoint. Address text is geocoded
 * asynchronously into lat and lng, so those only hold a real position once the geocoder has
 * answered.
 */
package brush.luck.com.brush.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.date_hm_wheelview.DateHmTimeSelectorDialogBuilder;
import brush.luck.com.brush.db.FindCityDB;
import brush.luck.com.brush.dialog.ActionSheetDialog;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.model.District;
import brush.luck.com.brush.model.Model;
import brush.luck.com.brush.model.Sort;
import brush.luck.com.brush.tools.ConstantSet;
import brush.luck.com.brush.tools.SDCardUtils;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;
import brush.luck.com.brush.widget.OnWheelChangedListener;
import brush.luck.com.brush.widget.WheelView;
import brush.luck.com.brush.widget.adapters.ArrayWheelAdapter;
import brush.luck.com.brush.widget.adapters.ArrayWheelCityAdapter;
import brush.luck.com.brush.widget.adapters.ArrayWheelDistrictAdapter;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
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
 * Acts as its own listener for the date picker (onSaveSelectedDate), the geocoder
 * (onGetGeoCodeResult) and ImageZoomActivity.onRefresh (onRefreshPhoto). The static onRefresh
 * field exposes this instance to other code through getOnRefresh.
 */
public class CreateActivitys extends BaseActivity implements View.OnClickListener,DateHmTimeSelectorDialogBuilder.OnSaveListener,OnGetGeoCoderResultListener, ImageZoomActivity.onRefresh {
    /**
     * These wheels are assigned only inside the PopupWindowsCity constructor. updateCities and
     * updateAreas read them, so those methods can run only after a popup has been built.
     */
    private WheelView wheel_province, wheel_city, wheel_district;
    private Button btn_create;
    private RelativeLayout rl_ac_name, rl_ac_address, rl_ac_img, rl_ac_stm, rl_ac_stom, rl_ac_jz, rl_ac_details, rl_ac_note,rl_ac_city,rl_ac_phone;
    private RelativeLayout rl_ac_photo;
    private TextView tv_ac_photo,tv_ac_name, tv_ac_address, tv_ac_img, tv_ac_stm, tv_ac_stom, tv_ac_jz, tv_ac_details, tv_ac_note,tv_ac_city,tv_ac_phone,tv_title;
    /**
     * provinces is reloaded on each city-row click. citys and district are replaced on every wheel
     * change, and the popup's OK button reads them at the current wheel indexes.
     */
    private List<Sort> provinces;
    private List<Model> citys;
    private List<District> district;
    private String provinceName, cityName, districtName;
    private String provinceId, cityId, districtId;

    /**
     * Both start at 0.0. They are set from the edit map or by a successful geocode, and they are
     * sent as strings with the request.
     */
    private double lat, lng;
    private FindCityDB cityDB;
    public static final String TMP_PATH = "clip_temp.jpg";
    /**
     * Points first at the image directory, then at userTemp.jpg inside it, and later at the picked
     * cover file before it is uploaded.
     */
    private File file = null;
    private static final String IMAGE_FILE_LOCATION = ConstantSet.LOCALFILE;
    private Bitmap mLogPhoto;
    private Uri imageUri;
    /**
     * Picks which time field onSaveSelectedDate fills: 0 is the start, 1 is the end and 2 is the
     * deadline. It is set by the row click just before the picker is shown.
     */
    private int type = 0;
    /**
     * Created lazily on the first time-row click and reused afterwards, so one listener
     * registration serves all three time fields.
     */
    private DateHmTimeSelectorDialogBuilder dialogBuilder;
    /**
     * Reallocated on each uploadAvatar call. Each slot index matches the position in mDataList, so
     * slots for already uploaded IDs stay null.
     */
    private File[] files = new File[9];
    /**
     * Mixes local file paths and IDs of pictures already on the server. It is sent to
     * ImagesActivity and replaced by the list that activity returns.
     */
    private List<String> mDataList = new ArrayList<>();
    private GeoCoder mSearch = null; // 搜索模块
    /**
     * IDs the uploads endpoint returned for the newly sent files. The whole list is replaced on
     * each successful upload.
     */
    private  List<String> imgs_id=new ArrayList<>();
    /**
     * IDs of pictures that were already uploaded and are being kept. In edit mode it is seeded
     * from the map, and uploadAvatar rebuilds it.
     */
    private  List<String> temp_imgs=new ArrayList<>();

    /**
     * 1 selects edit mode (title, button text, update endpoint). Any other value, including the
     * default 0, means create.
     */
    private int flag=0;
    private String aid="";
    /**
     * Static, so it keeps pointing at the most recently created instance of this screen.
     */
    public static ImageZoomActivity.onRefresh onRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_activitys);
        // Back only finishes the screen, so no result is set.
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cityDB = new FindCityDB(mContext);
        // Registers this instance as the photo-refresh callback before anything else can call
        // getOnRefresh.
        onRefresh=this;
        flag=getIntent().getIntExtra("type",0);
        btn_create = (Button) findViewById(R.id.btn_create);
        rl_ac_name = (RelativeLayout) findViewById(R.id.rl_ac_name);
        rl_ac_address = (RelativeLayout) findViewById(R.id.rl_ac_address);
        rl_ac_stm = (RelativeLayout) findViewById(R.id.rl_ac_stm);
        tv_title= (TextView) findViewById(R.id.tv_title);
        rl_ac_stom = (RelativeLayout) findViewById(R.id.rl_ac_stom);
        rl_ac_jz = (RelativeLayout) findViewById(R.id.rl_ac_jz);
        rl_ac_details = (RelativeLayout) findViewById(R.id.rl_ac_details);
        rl_ac_note = (RelativeLayout) findViewById(R.id.rl_ac_note);
        rl_ac_city = (RelativeLayout) findViewById(R.id.rl_ac_city);
        rl_ac_phone= (RelativeLayout) findViewById(R.id.rl_ac_phone);
        rl_ac_photo= (RelativeLayout) findViewById(R.id.rl_ac_photo);

        tv_ac_name = (TextView) findViewById(R.id.tv_ac_name);
        tv_ac_address = (TextView) findViewById(R.id.tv_ac_address);
        rl_ac_img = (RelativeLayout) findViewById(R.id.rl_ac_img);
        tv_ac_phone= (TextView) findViewById(R.id.tv_ac_phone);
        tv_ac_details = (TextView) findViewById(R.id.tv_ac_details);
        tv_ac_img = (TextView) findViewById(R.id.tv_ac_img);
        tv_ac_note = (TextView) findViewById(R.id.tv_ac_note);
        tv_ac_photo = (TextView) findViewById(R.id.tv_ac_photo);
        tv_ac_city = (TextView) findViewById(R.id.tv_ac_city);
        tv_ac_stm = (TextView) findViewById(R.id.tv_ac_stm);
        tv_ac_stom = (TextView) findViewById(R.id.tv_ac_stom);
        tv_ac_jz = (TextView) findViewById(R.id.tv_ac_jz);

        rl_ac_note.setOnClickListener(this);
        btn_create.setOnClickListener(this);
        rl_ac_img.setOnClickListener(this);
        rl_ac_details.setOnClickListener(this);
        rl_ac_stm.setOnClickListener(this);
        rl_ac_city.setOnClickListener(this);
        rl_ac_address.setOnClickListener(this);
        rl_ac_name.setOnClickListener(this);
        rl_ac_phone.setOnClickListener(this);
        rl_ac_stom.setOnClickListener(this);
        rl_ac_photo.setOnClickListener(this);
        rl_ac_jz.setOnClickListener(this);
        // Prefills the phone from stored preferences. In edit mode the map's phone overwrites it
        // further down.
        String mobile=sp.getString("mobile","");
        if (!Tools.isNull(mobile)){
            tv_ac_phone.setText(mobile);
        }

        // Makes sure the image directory exists before a file path inside it is built.
        file = new File(IMAGE_FILE_LOCATION);
        if (!file.exists()) {

            SDCardUtils.makeRootDirectory(IMAGE_FILE_LOCATION);
        }

        file = new File(IMAGE_FILE_LOCATION + "userTemp.jpg");
        imageUri = Uri.fromFile(file);

        // The map SDK is initialized before GeoCoder.newInstance is called on the next lines.
        SDKInitializer.initialize(getApplicationContext());

        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

        // Edit mode fills both the labels and the fields that are sent. Because the labels are
        // filled, the submit checks pass without the user touching any row.
        if (flag==1){
            btn_create.setText("确定");
            tv_title.setText("编辑活动");
            aid=getIntent().getStringExtra("aid");
            HashMap<String,Object> map= (HashMap<String, Object>) getIntent().getSerializableExtra("map");
            tv_ac_name.setText(Tools.formatString(map.get("title")));
            tv_ac_city.setText(Tools.formatString(map.get("city_cn")));
            provinceId=Tools.formatString(map.get("province"));
            cityId=Tools.formatString(map.get("city"));
            districtId=Tools.formatString(map.get("town"));
            tv_ac_address.setText(Tools.formatString(map.get("address")));
            lat = Tools.formatDouble(map.get("lat"));
            lng = Tools.formatDouble(map.get("lng"));
            tv_ac_phone.setText(Tools.formatString(map.get("phone")));
            // A non-empty cover keeps its existing path in img and marks the cover label as
            // uploaded, so no new cover upload is needed.
            if (!Tools.isNull(Tools.formatString(map.get("cover")))){
                img=Tools.formatString(map.get("cover"));
                tv_ac_img.setText("已上传");

            }
            String open_time= Tools.formatString(map.get("open_time"));
            String end_time= Tools.formatString(map.get("end_time"));
            String deadline= Tools.formatString(map.get("deadline"));
            if (!Tools.isNull(open_time)){
                tv_ac_stm.setText(Tools.SubTime3(open_time));
                openTime=open_time;
            }
            if (!Tools.isNull(end_time)){
                tv_ac_stom.setText(Tools.SubTime3(end_time));
                endTime=end_time;

            }
            if (!Tools.isNull(deadline)){
                tv_ac_jz.setText(Tools.SubTime3(deadline));
                this.deadline=deadline;

            }
            tv_ac_details.setText(Tools.formatString(map.get("content")));
            tv_ac_note.setText(Tools.formatString(map.get("notice")));
            // The map's picture list replaces mDataList, and each entry is copied into temp_imgs
            // as a kept ID. For example, three entries make the label read "已上传3张".
            mDataList= (List<String>) map.get("imgs");
            temp_imgs.addAll(mDataList);
            if (mDataList.size()>0){
                tv_ac_photo.setText("已上传"+mDataList.size()+"张");
            }
        }
        // The tips dialog appears on each visit until its OK button stores dialogTips=true.
        boolean dialogTips=sp.getBoolean("dialogTips",false);
        if (!dialogTips){
            showBaseDialog();
        }
    }
    /**
     * 首次进入时的提示Dialog
     */
    private void showBaseDialog() {
        // The dialog is three quarters of the screen width (a 1080 px screen gives 810 px) and
        // cannot be cancelled, so tapping tv_ok is the only way to close it and record the flag.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, LayoutParams.WRAP_CONTENT, R.layout.dialog_tips_message, R.style.Theme_dialog);

        dialog.setCancelable(false);
        TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.putBoolean("dialogTips",true).commit();
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create:
                // Each label is passed to Tools.isNull in turn. The first check that fails shows
                // its prompt and nothing is sent. The notice and photo rows are not checked here.
                if (Tools.isNull(tv_ac_name)) {
                    SimpleHUD.showInfoMessage(mContext, "请输入活动名称");

                } else if (Tools.isNull(tv_ac_city)) {
                    SimpleHUD.showInfoMessage(mContext, "请选择活动城市");

                } else if (Tools.isNull(tv_ac_address)) {
                    SimpleHUD.showInfoMessage(mContext, "请填写活动详细地址");

                } else if (Tools.isNull(tv_ac_phone)) {
                    SimpleHUD.showInfoMessage(mContext, "请填写联系电话");

                } else if (Tools.isNull(tv_ac_img)) {
                    SimpleHUD.showInfoMessage(mContext, "请上传活动封面");

                } else if (Tools.isNull(tv_ac_stm)) {
                    SimpleHUD.showInfoMessage(mContext, "请选择活动开始时间");

                } else if (Tools.isNull(tv_ac_stom)) {
                    SimpleHUD.showInfoMessage(mContext, "请选择活动结束时间");

                } else if (Tools.isNull(tv_ac_jz)) {
                    SimpleHUD.showInfoMessage(mContext, "请选择活动截止时间");

                } else if (Tools.isNull(tv_ac_details)) {
                    SimpleHUD.showInfoMessage(mContext, "请填写活动详情");

                }else {
                    // The field flag chooses the endpoint: updateActivitys in edit mode,
                    // createActivitys otherwise.
                    if (flag==1){
                        updateActivitys();
                    }else {
                        createActivitys();
                    }

                }
                break;
            case R.id.rl_ac_name:
                // The argument picks the field the text dialog edits: 1 name, 2 address, 3 phone,
                // 4 details, 5 notice.
                showBaseDialog(1);
                break;
            case R.id.rl_ac_phone:
                showBaseDialog(3);
                break;
            case R.id.rl_ac_city:
                // Provinces are loaded before the popup is constructed, because its constructor
                // builds the province adapter from this list.
                provinces = cityDB.getProvinces();
                new PopupWindowsCity(mContext,v);

                break;
            case R.id.rl_ac_address:
                // The address dialog needs a city label, because committing an address starts a
                // geocode that uses the city.
                if (!Tools.isNull(tv_ac_city)) {
                    showBaseDialog(2);
                }else {
                    SimpleHUD.showInfoMessage(mContext, "请先选择城市");
                }
                break;
            case R.id.rl_ac_details:
                showBaseDialog(4);

                break;
            case R.id.rl_ac_note:
                showBaseDialog(5);

                break;
            case R.id.rl_ac_stm:
                // type must be set before show, because the shared picker reports back through
                // onSaveSelectedDate without saying which row opened it.
                type = 0;
                if (dialogBuilder == null) {
                    dialogBuilder = DateHmTimeSelectorDialogBuilder.getInstance(this);
                    dialogBuilder.setOnSaveListener(this);
                }
                dialogBuilder.setTextType(1);
                dialogBuilder.show();
                break;
            case R.id.rl_ac_stom:
                // The end time can be picked only after a start time exists.
                if (!Tools.isNull(tv_ac_stm)) {
                    type = 1;
                    if (dialogBuilder == null) {
                        dialogBuilder = DateHmTimeSelectorDialogBuilder.getInstance(this);
                        dialogBuilder.setOnSaveListener(this);
                    }
                    dialogBuilder.setTextType(2);
                    dialogBuilder.show();
                }else {
                    SimpleHUD.showInfoMessage(mContext, "请先选择活动开始时间！");
                }
                break;
            case R.id.rl_ac_jz:
                if (Tools.isNull(tv_ac_stm)) {
                    SimpleHUD.showInfoMessage(mContext, "请先选择活动开始时间！");
                }else if (Tools.isNull(tv_ac_stom)){
                    SimpleHUD.showInfoMessage(mContext, "请先选择活动结束时间！");
                }else {
                    type = 2;
                    if (dialogBuilder == null) {
                        dialogBuilder = DateHmTimeSelectorDialogBuilder.getInstance(this);
                        dialogBuilder.setOnSaveListener(this);
                    }
                    dialogBuilder.setTextType(3);
                    // The deadline picker receives the start label text as it is displayed.
                    dialogBuilder.setStartTime(tv_ac_stm.getText().toString().trim());
                    dialogBuilder.show();
                }
                break;
            case R.id.rl_ac_img:
                popWindows();
                break;
            case R.id.rl_ac_photo:
                Intent intent = new Intent();
                Bundle bundle=new Bundle();
                intent.setClass(mContext, ImagesActivity.class);
                // The current list is passed as a Serializable. The edited list comes back in
                // onActivityResult under request code 101.
                bundle.putSerializable("imgs", (Serializable) mDataList);
                intent.putExtras(bundle);
                startActivityForResult(intent, 101);
                break;
        }

    }
    //弹出选择照片
    private void popWindows() {
        // Both sheet items ask PictureSelector for one square-cropped image with result code 5.
        // The only difference is camera versus gallery.
        new ActionSheetDialog(mContext).builder().setCancelable(false).setCanceledOnTouchOutside(true)
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                PictureSelector.create(CreateActivitys.this)
                                        .openCamera(PictureMimeType.ofImage())
                                        .selectionMode(PictureConfig.SINGLE)//单选
                                        .enableCrop(true)// 是否裁剪
                                        .isDragFrame(false)//是否可拖动裁剪框
                                        .scaleEnabled(true)//裁剪是否可放大缩小图片
                                        .rotateEnabled(false)//裁剪是否可旋转图片
                                        .freeStyleCropEnabled(true)//裁剪框是否可以拉伸
                                        .showCropGrid(false)//是否显示裁剪矩形网格 圆形裁剪时建议设为false
                                        .isGif(true)//是否显示gif图片
                                        .withAspectRatio(1, 1)//裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                                        .forResult(5);//结果回调onActivityResult code
                            }
                        })
                .addSheetItem("从相册中选择", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                PictureSelector.create(CreateActivitys.this)
                                        .openGallery(PictureMimeType.ofImage())
                                        .selectionMode(PictureConfig.SINGLE)//单选
                                        .enableCrop(true)// 是否裁剪
                                        .isDragFrame(false)//是否可拖动裁剪框
                                        .scaleEnabled(true)//裁剪是否可放大缩小图片
                                        .rotateEnabled(false)//裁剪是否可旋转图片
                                        .freeStyleCropEnabled(true)//裁剪框是否可以拉伸
                                        .showCropGrid(false)//是否显示裁剪矩形网格 圆形裁剪时建议设为false
                                        .isGif(true)//是否显示gif图片
                                        .withAspectRatio(1, 1)//裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                                        .forResult(5);//结果回调onActivityResult code
                            }
                        })
                .show();
    }

    @Override
    public void onSaveSelectedDate(String selectedDate) {
        // Any type outside 0 to 2 is ignored.
        switch (type) {
            case 0:
                // openTime, endTime and deadline hold the values sent to the server, and the labels
                // only show the picked text. In edit mode they start as the raw times from the map, while
                // the labels show them through Tools.SubTime3.
                openTime = Tools.getStringToGetLongTime(selectedDate);
                tv_ac_stm.setText(selectedDate);
                break;
            case 1:
                endTime = Tools.getStringToGetLongTime(selectedDate);
                tv_ac_stom.setText(selectedDate);
                break;
            case 2:
                deadline= Tools.getStringToGetLongTime(selectedDate);
                tv_ac_jz.setText(selectedDate);
                break;
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        // When no location comes back, lat and lng keep their previous values and the user is
        // asked for a valid address.
        LatLng location = geoCodeResult.getLocation();
        if (location != null) {
            this.lat=location.latitude;
            this.lng=location.longitude;
        } else {
            SimpleHUD.showInfoMessage(mContext, "请输入正确的地址");
        }
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {

    }

    @Override
    public void onRefreshPhoto(String ids) {
        // This string is later used as the first part of the "imgs" value that createActivitys and
        // updateActivitys build.
        this.ids=ids;
        T.showToast(mContext,"图片数组"+ids);
    }

    /**
     * Each click on the city row creates a new popup, which takes over the outer wheel fields.
     */
    public class PopupWindowsCity extends PopupWindow {
        public PopupWindowsCity(final Context mContext, View parent) {
            super(mContext);
            View view = View.inflate(mContext, R.layout.item_city_popupwindows, null);

            wheel_province = (WheelView) view.findViewById(R.id.wheel_province);
            wheel_city = (WheelView) view.findViewById(R.id.wheel_city);
            wheel_district = (WheelView) view.findViewById(R.id.wheel_district);
            // A province change loads that province's cities and resets the city wheel to 0.
            // updateCities then reloads them and cascades to the districts.
            wheel_province.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    citys = cityDB.getCitys(provinces.get(wheel.getCurrentItem()).getId());
                    wheel_city.setViewAdapter(new ArrayWheelCityAdapter(mContext, citys));
                    wheel_city.setCurrentItem(0);
                    updateCities();
                }
            });

            // A city change reloads the districts for the current city index from the current
            // citys list.
            wheel_city.addChangingListener(new OnWheelChangedListener() {
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    updateAreas(citys);
                }
            });
            wheel_district.addChangingListener(new OnWheelChangedListener() {
                public void onChanged(WheelView wheel, int oldValue, int newValue) {

                }
            });
            LinearLayout ll_cancel = (LinearLayout) view.findViewById(R.id.ll_cancel);
            LinearLayout ll_ok = (LinearLayout) view.findViewById(R.id.ll_ok);
            final LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            this.setWidth(LayoutParams.MATCH_PARENT);
            this.setHeight(LayoutParams.MATCH_PARENT);
            // The background drawable, together with focusable and outside-touchable, lets a touch
            // outside the popup dismiss it.
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();
            // setUpData fills the wheels from the current province, which in turn fills citys and
            // district, so OK has valid lists even if no wheel is moved.
            ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext, provinces);
            wheel_province.setViewAdapter(adapter);
            setUpData();


            // Cancel plays the hide animation and dismisses only when it ends. The selection is
            // thrown away.
            ll_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.pophidden_anim);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dismiss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    ll_popup.startAnimation(animation);

                }
            });

            // Names and IDs are read at the current wheel indexes. An empty district list gives an
            // empty name and ID, so province P and city C are shown as "P-C-".
            ll_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    provinceName = provinces.get(wheel_province.getCurrentItem()).getSortName();
                    cityName = citys.get(wheel_city.getCurrentItem()).getModelName();
                    districtName = district.isEmpty() ? "" : district.get(wheel_district.getCurrentItem()).getDistrictName();
                    provinceId = provinces.get(wheel_province.getCurrentItem()).getId();
                    cityId= citys.get(wheel_city.getCurrentItem()).getId();
                    districtId=district.isEmpty() ? "" : district.get(wheel_district.getCurrentItem()).getId();
                    tv_ac_city.setText(provinceName + "-" + cityName + "-" + districtName);

                    dismiss();
                }
            });

            // The show animation starts after the popup is already on screen.
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.popshow_anim));
        }

    }

    private void setUpData() {
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext, provinces);
        wheel_province.setViewAdapter(adapter);
        wheel_province.setVisibleItems(7);
        wheel_city.setVisibleItems(7);
        wheel_district.setVisibleItems(7);
        updateCities();
    }

    /**
     * 根据省级下拉列表更新城市列表
     */
    private void updateCities() {
        int pCurrent = wheel_province.getCurrentItem();
        Sort sort = provinces.get(pCurrent);
        citys = cityDB.getCitys(sort.getId());
        // Setting the city wheel to 0 and then calling updateAreas keeps the district list matched
        // to the city being shown.
        wheel_city.setViewAdapter(new ArrayWheelCityAdapter(this, citys));
        wheel_city.setCurrentItem(0);
        updateAreas(citys);
    }

    /**
     * 根据城市下拉列表更新区县列表
     *
     * @param cityList 当前省份的城市列表
     */

    private void updateAreas(List<Model> cityList) {
        int cCurrent = wheel_city.getCurrentItem();
        // The district wheel is reset to index 0 each time the list changes.
        district = cityDB.getDistrict((cityList.get(cCurrent)).getId());
        wheel_district.setViewAdapter(new ArrayWheelDistrictAdapter(this, district));
        wheel_district.setCurrentItem(0);
    }

    /**
     * Used only to post the delayed keyboard request in the text dialog.
     */
    private Handler handler = new Handler();
    /**
     * This parameter shadows the field flag. Inside this method it means the field being edited (1
     * to 5), not edit mode.
     */
    private void showBaseDialog(final int flag) {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, LayoutParams.WRAP_CONTENT, R.layout.wind_dialog_xml, R.style.Theme_dialog);

        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        final TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
        final TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);

        switch (flag) {
            case 1:
                tv_msg.setText("填写活动名称");
                tv_title.setText("请输入活动名称");
                break;
            case 2:
                tv_msg.setText("填写详细地址");
                tv_title.setText("请输入详细地址");
                break;
            case 3:
                tv_msg.setText("填写联系电话");
                tv_title.setText("请输入联系方式");
                // Only the phone dialog switches to phone input. The other cases keep the layout's
                // input type.
                et_name.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 4:
                tv_msg.setText("填写活动详情");
                tv_title.setText("请输入活动详情");
                break;
            case 5:
                tv_msg.setText("填写报名须知");
                tv_title.setText("请输入报名须知");
                break;
        }
        et_name.requestFocus();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The keyboard is requested 50 ms after the dialog is shown, when et_name is on
                // screen and already holds focus.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(et_name, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 50);
            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed empty input leaves the label unchanged, and the dialog closes either
                // way.
                String content = et_name.getText().toString().trim();
                if (!Tools.isNull(content)) {
                    switch (flag) {
                        case 1:
                            tv_ac_name.setText(content);
                            break;
                        case 2:
                            tv_ac_address.setText(content);
                            // The geocode runs asynchronously; lat and lng change only when
                            // onGetGeoCodeResult returns a location. Until then they keep their
                            // old values, which start at 0.0.
                            GeoCodeOption option = new GeoCodeOption();
                            String address = tv_ac_address.getText().toString().trim();
                            // cityName is passed as the city option. It is set only by the
                            // city picker's OK button.
                            mSearch.geocode(option.city(cityName).address(address));
                            break;
                        case 3:
                            tv_ac_phone.setText(content);
                            break;
                        case 4:
                            tv_ac_details.setText(content);
                            break;
                        case 5:
                            tv_ac_note.setText(content);
                            break;
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Any exception from the result handling is
        // printed and swallowed.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case 5:
                        // 图片选择结果回调
                        List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                        if (selectList != null && selectList.size() > 0) {
                            LocalMedia media = selectList.get(0);
                            String path;
                            // With cropping turned on, the cropped file is uploaded when there is
                            // one, and the original path otherwise.
                            if ( media.isCut()) {
                                path = media.getCutPath();
                            } else {
                                path = media.getPath();
                            }

                            file=new File(path);
                            uploadPhoto(file);
                        }
                        break;
                    // Request 101 returns the list edited in ImagesActivity. An empty or missing
                    // list clears ids, the picture IDs and the photo label.
                    case 101:
                        if (data != null) {
                            mDataList= (List<String>) data.getSerializableExtra("mDataList");
                            if (mDataList!=null&&mDataList.size()>0){
                                tv_ac_photo.setText("上传中");
                                uploadAvatar(mDataList);
                            }else {
                                ids="";
                                imgs_id.clear();
                                temp_imgs.clear();
                                tv_ac_photo.setText("");
                            }
                        }

                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The loop below walks mDataList, which is the list the only caller passes.
     */
    private void uploadAvatar(final List<String> list) {
        // SHOW_DIALOG is sent before the request, and CLOSE_DIALOG is sent in both the success and the
        // failure callbacks, so the two stay paired.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity entity) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String content = entity.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(content);
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    imgs_id= (List<String>) map.get(HttpUtil.DATA);
                    int count=imgs_id.size()+temp_imgs.size();
                    tv_ac_photo.setText("已上传"+count+"张");
                } else {
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity entity) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        // 文件参数
        LinkedHashMap<String, File> fileParams = new LinkedHashMap<String, File>();

        // 添加请求参数
        LinkedHashMap<String, String> dataParams = new LinkedHashMap<String, String>();
        // The first ten digits of the millisecond clock are the seconds, so 1234567890123 gives
        // "1234567890". The token is the MD5 of that time followed by HttpUtil.KEY.
        String key_time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        dataParams.put("token", MD5.Md5(key_time + HttpUtil.KEY));
        dataParams.put("time", key_time);
        dataParams.put("authToken", sp.getString("authToken", ""));

        files=new File[9];
        temp_imgs.clear();
        // 以"1"开头的是已上传图片的ID，其余为本地文件路径
        for (int i=0;i<mDataList.size();i++){
            String s=mDataList.get(i);
            if (!s.startsWith("1")){
                files[i] = new File(s);
                fileParams.put("imgs" + i, files[i]);
            }else {
                temp_imgs.add(s);
            }
        }

        dataController.getData(HttpUtil.uploads, dataParams, fileParams);
    }
    /**
     * Sends one file under "img". On success the returned path is stored in img, which is sent
     * later as the cover.
     */
    private void uploadPhoto(File photo) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity entity) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String content = entity.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(content);
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> data= (HashMap<String, Object>) map.get(HttpUtil.DATA);
                    img=Tools.formatString(data.get("path"));
                    tv_ac_img.setText("已上传");
                } else {
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity entity) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        // 文件参数
        LinkedHashMap<String, File> fileParams = new LinkedHashMap<String, File>();

        // 添加请求参数
        LinkedHashMap<String, String> dataParams = new LinkedHashMap<String, String>();
        String key_time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        dataParams.put("token", MD5.Md5(key_time + HttpUtil.KEY));
        dataParams.put("time", key_time);
        dataParams.put("authToken", sp.getString("authToken", ""));


        fileParams.put("img" , photo);

        dataController.getData(HttpUtil.upload, dataParams, fileParams);
    }
    /**
     * openTime, endTime and deadline start empty and are sent as they are. ids holds the prefix
     * from onRefreshPhoto, and img holds the cover path.
     */
    private String openTime="";
    private String endTime="";
    private String deadline="";
    private String ids="";
    private String img="";

    //创建活动
    private void createActivitys() {
        // The dialog shown here is closed by both callbacks.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity entity) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String content = entity.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(content);
                // On success the result is RESULT_OK with the extra flag=1, and the
                // screen closes. On failure the server message is shown and the form stays open.
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    T.showToast(mContext, "创建成功");
                    Intent intent=new Intent();
                    intent.putExtra("flag",1);
                    setResult(RESULT_OK,intent);
                    finish();
                } else {
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity entity) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> dataParams = new LinkedHashMap<String, String>();
        String key_time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        dataParams.put("token", MD5.Md5(key_time + HttpUtil.KEY));
        dataParams.put("time", key_time);
        dataParams.put("authToken", sp.getString("authToken", ""));
        dataParams.put("title",tv_ac_name.getText().toString().trim());
        dataParams.put("open_time",openTime);
        dataParams.put("end_time",endTime);
        dataParams.put("deadline",deadline);
        dataParams.put("address",tv_ac_address.getText().toString().trim());
        dataParams.put("phone",tv_ac_phone.getText().toString().trim());
        // Coordinates go as their Java string form, so they are "0.0" until set.
        dataParams.put("lng",lng+"");
        dataParams.put("lat",lat+"");
        dataParams.put("province",provinceId);
        dataParams.put("city",cityId); //真实城市ID
        dataParams.put("town",districtId);
        dataParams.put("content",tv_ac_details.getText().toString().trim());
        dataParams.put("notice",tv_ac_note.getText().toString().trim());
        dataParams.put("cover",img);

        // New upload IDs go first and kept IDs after them, each followed by "#". The trailing "#"
        // is cut below, so "a#b#" is sent as "a#b". They are joined afresh on every submit.
        String ids=this.ids;
        for (int i=0;i<imgs_id.size();i++){
            ids +=imgs_id.get(i)+"#";
        }
        for (int i=0;i<temp_imgs.size();i++){
            ids +=temp_imgs.get(i)+"#";
        }
        if (!Tools.isNull(ids)){
            if (ids.endsWith("#")){
                dataParams.put("imgs",ids.substring(0,ids.length()-1));
            }else {
                dataParams.put("imgs",ids);
            }

        }else {
            dataParams.put("imgs","");

        }

        // Unlike the upload calls, no file map is passed here, only form fields.
        dataController.getData(HttpUtil.activity_create, dataParams);
    }
    //更新修改活动
    private void updateActivitys(){
        // Sends the same fields as createActivitys plus aid, to the edit endpoint.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController dataController = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity entity) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String content = entity.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(content);
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    T.showToast(mContext, "编辑成功");
                    Intent intent=new Intent();
                    // On success it returns RESULT_OK without the flag extra that creation adds.
                    setResult(RESULT_OK,intent);
                    finish();
                } else {
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity entity) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> dataParams = new LinkedHashMap<String, String>();
        String key_time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        dataParams.put("token", MD5.Md5(key_time + HttpUtil.KEY));
        dataParams.put("time", key_time);
        dataParams.put("authToken", sp.getString("authToken", ""));
        dataParams.put("title",tv_ac_name.getText().toString().trim());
        dataParams.put("open_time",openTime);
        dataParams.put("end_time",endTime);
        dataParams.put("deadline",deadline);
        dataParams.put("address",tv_ac_address.getText().toString().trim());
        dataParams.put("phone",tv_ac_phone.getText().toString().trim());
        dataParams.put("lng",lng+"");
        dataParams.put("lat",lat+"");
        dataParams.put("province",provinceId);
        dataParams.put("city",cityId); //真实城市ID
        dataParams.put("town",districtId);
        dataParams.put("content",tv_ac_details.getText().toString().trim());
        dataParams.put("notice",tv_ac_note.getText().toString().trim());
        dataParams.put("cover",img);
        String ids=this.ids;
        for (int i=0;i<imgs_id.size();i++){
            ids +=imgs_id.get(i)+"#";
        }
        for (int i=0;i<temp_imgs.size();i++){
            ids +=temp_imgs.get(i)+"#";
        }
        if (!Tools.isNull(ids)){
            if (ids.endsWith("#")){
                dataParams.put("imgs",ids.substring(0,ids.length()-1));
            }else {
                dataParams.put("imgs",ids);
            }

        }else {
            dataParams.put("imgs","");

        }
        // aid comes from the intent in edit mode and stays empty otherwise.
        dataParams.put("aid",aid);

        dataController.getData(HttpUtil.activity_edit, dataParams);
    }
    /**
     * Returns the instance that was last created, or null until the first onCreate runs.
     */
    public static ImageZoomActivity.onRefresh getOnRefresh() {
        return onRefresh;
    }
}
