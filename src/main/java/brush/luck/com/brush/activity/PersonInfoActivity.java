/*
 * Edits the logged-in member's profile: nickname, avatar, gender, birthday, hobby, signature and
 * city. Current values are read from the shared preferences `sp` into the views when the screen
 * opens. Each edit runs through a dialog or picker and is sent to the server with a timestamp
 * token and the stored authToken. The matching preference key is written only when the server
 * reports success; a "not logged in" status logs the chat session out and returns to
 * LoginActivity. A new avatar takes a capture or gallery pick, then a crop, a file upload, and
 * finally a profile update that stores the returned path.
 */
package brush.luck.com.brush.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.customview.ShowProgressDialog;
import brush.luck.com.brush.date_wheelview.DateTimeSelectorDialogBuilder;
import brush.luck.com.brush.db.FindCityDB;
import brush.luck.com.brush.dialog.ActionSheetDialog;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.model.District;
import brush.luck.com.brush.model.Model;
import brush.luck.com.brush.model.Sort;
import brush.luck.com.brush.roundimageview.RoundedImageView;
import brush.luck.com.brush.tools.FileUtils;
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
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 编辑个人资料
 */
public class PersonInfoActivity extends BaseActivity implements View.OnClickListener, DateTimeSelectorDialogBuilder.OnSaveListener {

    /**
     * Progress dialog used only by the avatar upload; the other requests show and hide progress by
     * posting SHOW_DIALOG and CLOSE_DIALOG to ac_mHandler.
     */
    private ShowProgressDialog dialog;
    /**
     * Cropped avatar bitmap from onActivityResult. modifyUserInfo puts it into riv_avatar once the
     * avatar path update succeeds, so the view changes only after both requests succeed.
     */
    private Bitmap mLogPhoto;
    /**
     * Server path of the uploaded avatar. It stays empty until an upload succeeds, and
     * modifyUserInfo saves this field (not its text argument) under "avatar_path" when flag is 1.
     */
    private String img = "";
    /**
     * Gender code last chosen in the sex dialog: "1" for 保密, "2" for 男, "3" for 女. The flag 5
     * success branch of modifyUserInfo stores this field, so it must be set before that request is
     * sent.
     */
    private String gender = "1";
    /**
     * Local copy of the cropped avatar, named after the crop time in milliseconds; it is the
     * multipart "img" part of the upload.
     */
    private File file;

    private RoundedImageView riv_avatar;
    private TextView tv_uname, tv_gender, tv_city, tv_birth, tv_hobby, tv_sign;

    private RelativeLayout rl_username, rl_avatar, rl_sex, rl_birth, rl_hobby, rl_sign, rl_city;

    private LinearLayout ll_back;
    private WheelView wheel_province;
    private WheelView wheel_city;
    private WheelView wheel_district;

    //城市查询
    private FindCityDB cityDB;
    //省 查询结果集合
    private List<Sort> provinces;
    //市 查询结果集合
    private List<Model> citys;
    //区  查询结果集合
    private List<District> district;

    //省 id
    private String provinceId;
    //市 id
    private String cityId;
    //区  id
    private String districtId;

    //省名
    private String provinceName;
    //市名
    private String cityName;
    //区名
    private String districtName;

    //编辑器
    private SharedPreferences.Editor edit;

    /**
     * Built on the first birthday click and reused afterwards, so the listener is registered only
     * once.
     */
    private DateTimeSelectorDialogBuilder dialogBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        // initViews comes first because initMemberInfo, at its end, writes into the views it
        // finds.
        initViews();
        dialog = new ShowProgressDialog(mContext, R.style.progress_dialog, "上传中,请稍候！");
    }

    private void initViews() {

        // One editor taken from `sp` is shared by every success handler and by the logout path,
        // and each of them calls commit on it.
        edit = sp.edit();
        cityDB = new FindCityDB(mContext);
        rl_username = (RelativeLayout) findViewById(R.id.rl_username);
        rl_avatar = (RelativeLayout) findViewById(R.id.rl_avatar);
        rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
        rl_birth = (RelativeLayout) findViewById(R.id.rl_birth);
        rl_hobby = (RelativeLayout) findViewById(R.id.rl_hobby);
        rl_sign = (RelativeLayout) findViewById(R.id.rl_sign);
        rl_city = (RelativeLayout) findViewById(R.id.rl_city);

        riv_avatar = (RoundedImageView) findViewById(R.id.riv_avatar);
        tv_uname = (TextView) findViewById(R.id.tv_uname);
        tv_gender = (TextView) findViewById(R.id.tv_gender);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_birth = (TextView) findViewById(R.id.tv_birth);
        tv_hobby = (TextView) findViewById(R.id.tv_hobby);
        tv_sign = (TextView) findViewById(R.id.tv_sign);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        ll_back.setOnClickListener(this);

        rl_avatar.setOnClickListener(this);
        rl_sex.setOnClickListener(this);
        rl_birth.setOnClickListener(this);
        rl_hobby.setOnClickListener(this);
        rl_sign.setOnClickListener(this);
        rl_city.setOnClickListener(this);
        rl_username.setOnClickListener(this);

        // Runs only after every view field is assigned, since it sets text on them directly.
        initMemberInfo();
    }


    /**
     * 初始化用户信息
     */
    private void initMemberInfo() {

        String nickname = sp.getString("nickname", ""); //用户名
        String mobile = sp.getString("mobile", ""); //手机号码
        String path = sp.getString("avatar_path", ""); //头像路径
        String sign = sp.getString("sign", ""); //个性签名
        String gender = sp.getString("gender", ""); //性别
        String hobby = sp.getString("hobby", ""); //兴趣
        String birthday = sp.getString("birthday", ""); //生日
        // city_cn holds the "province-city-district" display string that modifyCityInfo saves; the
        // province, city and district ids are not kept locally.
        String city_cn = sp.getString("city_cn", "");
        if (!Tools.isNull(city_cn)) {
            tv_city.setText(city_cn);
        } else {
            tv_city.setText("");
        }
        // The stored avatar path is relative, so it is joined to HttpUtil.IMG_ROOT. With no path,
        // the bundled brush_icon is shown.
        if (!Tools.isNull(path)) {
            ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + path, riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
        } else {
            riv_avatar.setImageResource(R.mipmap.brush_icon);
        }

        // Falls back to the mobile number when no nickname has been set.
        if (!Tools.isNull(nickname)) {
            tv_uname.setText(nickname);
        } else {
            tv_uname.setText(mobile);
        }

        // Only "2" and "3" map to a label; any other stored code, "1" included, leaves the field
        // blank here.
        if (!Tools.isNull(gender)) {
            if (gender.equals("2")) {
                tv_gender.setText("男");
            } else if (gender.equals("3")) {
                tv_gender.setText("女");
            } else {
                tv_gender.setText("");
            }
        } else {
            tv_gender.setText("");
        }

        if (!Tools.isNull(hobby)) {
            tv_hobby.setText(hobby);
        } else {
            tv_hobby.setText("");
        }

        if (!Tools.isNull(sign)) {
            tv_sign.setText(sign);
        } else {
            tv_sign.setText("");
        }


        // The stored birthday is whatever Tools.getStringToGetLongTime returned when it was saved,
        // so Tools.SubTime turns it back into display text.
        if (!Tools.isNull(birthday)) {
            tv_birth.setText(Tools.SubTime(birthday));
        } else {
            tv_birth.setText("");
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_back://返回
                finish();
                break;
            case R.id.rl_avatar://头像
                showAvatarDialog();
                break;
            case R.id.rl_birth://生日
                if (dialogBuilder == null) {
                    dialogBuilder = DateTimeSelectorDialogBuilder.getInstance(this);
                    dialogBuilder.setOnSaveListener(this);
                }
                dialogBuilder.show();
                break;
            case R.id.rl_city://选择城市

                // Provinces are reloaded from the database on every click and must be set before
                // the popup is built, because its constructor fills the wheels from this list
                // right away.
                provinces = cityDB.getProvinces();
                new PopupWindowsCity(mContext, v);
                break;
            case R.id.rl_hobby://兴趣爱好
                showBaseDialog(2);
                break;
            case R.id.rl_sex://性别
                showSexDialog();
                break;
            case R.id.rl_sign://个性签名
                showBaseDialog(3);
                break;
            case R.id.rl_username://用户名
                showBaseDialog(1);
                break;
            case R.id.tv_back://返回

                finish();
                break;
            default:
                break;
        }
    }


    /**
     * 显示头像选择框
     */
    private void showAvatarDialog() {
        // Cancelable is false but touching outside still closes the sheet. takePhoto and
        // selectPhoto start the activities whose results reach onActivityResult.
        new ActionSheetDialog(mContext).builder().setCancelable(false).setCanceledOnTouchOutside(true).
                addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // 拍照
                        takePhoto();
                    }
                }).addSheetItem("从相册中选择", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                // 从相册中选择
                selectPhoto();
            }
        }).show();


    }


    /**
     * 显示性别选择框
     */
    private void showSexDialog() {
        // This local dialog hides the progress-dialog field of the same name inside this method
        // and its listeners.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, R.layout.wind_sex_xml, R.style.Theme_dialog);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);//取消
        TextView tv_boy = (TextView) dialog.findViewById(R.id.tv_boy);
        TextView tv_gray = (TextView) dialog.findViewById(R.id.tv_gray);
        TextView tv_bm = (TextView) dialog.findViewById(R.id.tv_bm);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        tv_boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label changes at once. The preference is written only by modifyUserInfo's
                // success branch, which reads the gender field set here.
                gender = "2";
                tv_gender.setText("男");
                modifyUserInfo(gender, "gender", 5);
                dialog.dismiss();
            }
        });

        tv_gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "3";
                tv_gender.setText("女");
                modifyUserInfo(gender, "gender", 5);
                dialog.dismiss();
            }
        });

        tv_bm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "1";
                tv_gender.setText("保密");
                modifyUserInfo(gender, "gender", 5);
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * dialog 用来输入用户名，兴趣爱好，个性签名
     *
     * @param flag
     */
    private void showBaseDialog(final int flag) {

        // One layout serves three inputs; flag picks the texts and later the server key: 1
        // nickname, 2 hobby, 3 sign.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, R.layout.wind_dialog_xml, R.style.Theme_dialog);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        //提示
        TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
        //标题
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        // An unknown flag leaves the layout's default texts, and on commit it sends nothing.
        switch (flag) {
            case 1:
                tv_msg.setText("填写姓名");
                tv_title.setText("请输入您的昵称");
                break;
            case 2:
                tv_msg.setText("填写兴趣爱好");
                tv_title.setText("请输入您的兴趣爱好");
                break;
            case 3:
                tv_msg.setText("填写个性签名");
                tv_title.setText("请输入您的个性签名");
                break;
            default:
                break;
        }
        final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text goes to the view at once. It reaches the preferences only if
                // the server accepts it, so after a failure the view can show a value that is not
                // stored.
                if (!Tools.isNull(et_name)) {
                    switch (flag) {
                        case 1://姓名
                            tv_uname.setText(et_name.getText().toString().trim());
                            // The int passed to modifyUserInfo selects its success branch and must
                            // match the key: 2 pairs with "nickname", 3 with "hobby", 4 with
                            // "sign".
                            modifyUserInfo(et_name.getText().toString().trim(), "nickname", 2);
                            break;
                        case 2://兴趣爱好
                            tv_hobby.setText(et_name.getText().toString().trim());
                            modifyUserInfo(et_name.getText().toString().trim(), "hobby", 3);
                            break;
                        case 3://个性签名
                            tv_sign.setText(et_name.getText().toString().trim());
                            modifyUserInfo(et_name.getText().toString().trim(), "sign", 4);
                            break;
                        default:
                            break;
                    }

                }
                // The dialog closes on every commit, whether or not anything was sent.
                dialog.dismiss();

            }
        });
        dialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so backing out of the camera, gallery or crop
        // changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO:
                    try {
                        // The capture is read from mImageCaptureUri, which has to be set before
                        // the camera starts; any exception here is only printed.
                        cropImage(mImageCaptureUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case SELECT_PHOTO:
                    try {
                        // The gallery URI is kept in the same field that the camera path uses, so
                        // the crop step has one input for both. A null data intent throws here and
                        // is caught.
                        mImageCaptureUri = data.getData();
                        cropImage(mImageCaptureUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case CROP_PHOTO:// 取得裁剪后的图片
                    try {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // The crop returns the bitmap inline under the "data" extra; with no
                            // extras the upload is skipped without notice.
                            mLogPhoto = (Bitmap) extras.get("data");
                            // Millisecond time gives each saved crop a separate file name, for
                            // example 1234567890123.
                            String time = String.valueOf(System.currentTimeMillis());
                            file = FileUtils.saveBitmap(mLogPhoto, time);
                            //上传头像
                            uploadAvatar(mLogPhoto, file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }


    /**
     * 时间选择器
     *
     * @param selectedDate
     */
    @Override
    public void onSaveSelectedDate(String selectedDate) {

        // The server gets the converted value, and the same value is stored under "birthday" on
        // success. The view gets the picker's own string, set at once.
        modifyUserInfo(Tools.getStringToGetLongTime(selectedDate), "birthday", 6);
        tv_birth.setText(selectedDate);
    }


    /**
     * @param text 值
     * @param type 类型
     * @param flag 修改标志   1：头像     2：姓名   3：兴趣爱好  4：个性签名  5：性别  6：生日
     */
    private void modifyUserInfo(final String text, String type, final int flag) {
        // SHOW_DIALOG is sent before the request, and CLOSE_DIALOG is sent on both the success and the
        // failure path, so the two always come as a pair.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        // Every result is handled here: success writes the key chosen by flag and commits, a
        // noLogin status logs out, and any other status shows the server's MSG.
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // The status field is run through Tools.formatString before the compare, so a
                // missing status does not match SUCCEED or noLogin and falls through to the
                // message toast.
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    T.showToast(mContext, "修改成功");
                    switch (flag) {
                        case 1://保存头像路径
                            // Flag 1 is reached only from uploadAvatar, after img has been set
                            // from the upload response, so img and text carry the same path.
                            edit.putString("avatar_path", img);
                            riv_avatar.setImageBitmap(mLogPhoto);
                            break;

                        case 2: //昵称
                            edit.putString("nickname", text);
                            break;

                        case 3://兴趣爱好
                            edit.putString("hobby", text);
                            break;

                        case 4://个性签名
                            edit.putString("sign", text);
                            break;

                        case 5://性别
                            // Saves the gender field rather than text; the sex dialog passes that
                            // field as text, so both are the same.
                            edit.putString("gender", gender);
                            break;

                        case 6://生日
                            edit.putString("birthday", text);
                            break;

                        default:
                            break;
                    }
                    // One commit covers every branch; a flag outside 1 to 6 still commits, with no
                    // change.
                    edit.commit();

                } else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                    // The server rejected the authToken, so the chat session is closed and the
                    // stored profile cleared.
                    Hxlogout();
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

        // The first ten digits of the millisecond clock give whole seconds, for example
        // 1234567890123 becomes "1234567890". The token is the MD5 of that string joined with
        // HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // type is the server field name. The same update_member endpoint serves every profile
        // field, one field per request.
        params.put(type, text);
        controller.getData(HttpUtil.update_member, params);
    }

    /**
     * 修改头像
     */
    private void uploadAvatar(final Bitmap mLogPhoto, File file) {

        // Shows the upload dialog made in onCreate. If the upload succeeds, modifyUserInfo then
        // shows its own handler-driven progress for the second request.
        dialog.show();
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                dialog.dismiss();
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // On success the response DATA is read as a map whose "path" entry is the
                    // stored image path.
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);

                    //图片路径
                    img = Tools.formatString(item.get("path"));
                    // This separate editor records when the avatar last changed, as a millisecond
                    // string; it is not the shared edit field.
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString("lastAvatar", System.currentTimeMillis() + "");
                    edit.commit();
                    // Starts the second request, which links the uploaded path to the member and
                    // saves it under "avatar_path" only if that request succeeds.
                    modifyUserInfo(img, "avatar_path", 1);

                } else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                    Hxlogout();
                } else {

                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                dialog.dismiss();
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

        // Sends the same token, time and authToken as the text updates, plus the cropped file as a
        // multipart part named "img", to the upload endpoint.
        controller.getData(HttpUtil.upload, params, fileparams);
    }


    /**
     * 修改会员城市
     *
     * @param province
     * @param city
     * @param town
     */
    private void modifyCityInfo(final String province, final String city, final String town, final String city_cn) {
        // Works like modifyUserInfo, but it sends three ids at once and saves only the display
        // string.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    T.showToast(mContext, "修改成功");
                    // Only city_cn is kept locally; province, city and town go to the server
                    // alone.
                    edit.putString("city_cn", city_cn);
                    edit.commit();
                    tv_city.setText(city_cn);
                } else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                    Hxlogout();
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

        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // An empty town is sent when the chosen city has no districts; see the confirm handler in
        // PopupWindowsCity.
        params.put("province", province);
        params.put("city", city);
        params.put("town", town);
        controller.getData(HttpUtil.update_member, params);
    }


    /**
     * 设置省份
     */
    private void setUpData() {
        // Needs provinces and all three wheels to be set already, which the PopupWindowsCity
        // constructor does before calling this.
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext, provinces);
        wheel_province.setViewAdapter(adapter);
        // Each wheel shows seven rows at a time.
        wheel_province.setVisibleItems(7);
        wheel_city.setVisibleItems(7);
        wheel_district.setVisibleItems(7);
        // Fills the city and district wheels for the first province shown, so all three start in
        // agreement.
        updateCities();

    }

    /**
     * 更新市
     */
    private void updateCities() {
        // Reads the province wheel's current row to pick which cities to load.
        int pCurrent = wheel_province.getCurrentItem();
        Sort sort = provinces.get(pCurrent);
        citys = cityDB.getCitys(sort.getId());
        wheel_city.setViewAdapter(new ArrayWheelCityAdapter(this, citys));
        // Resetting to the first row keeps the index valid for the new, possibly shorter list
        // before districts are loaded for it.
        wheel_city.setCurrentItem(0);
        updateAreas(citys);

    }

    /**
     * 更新区
     */
    private void updateAreas(List<Model> citys) {
        int cCurrent = wheel_city.getCurrentItem();
        // Loads the districts for the city at the city wheel's current row. The result replaces
        // the district field that the confirm handler reads.
        district = cityDB.getDistrict(citys.get(cCurrent).getId());
        wheel_district.setViewAdapter(new ArrayWheelDistrictAdapter(this, district));
        wheel_district.setCurrentItem(0);
    }

    /**
     * 从 服务器断开链接
     */
    private void Hxlogout() {

        // The EMCallBack methods wrap their work in runOnUiThread, because they start activities,
        // touch the editor and show toasts.
        EMChatManager.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
                // On success the app opens LoginActivity, clears every stored preference, and
                // finishes this screen.
                PersonInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startAct(LoginActivity.class);
                        // clear drops every key, including authToken, so the next request needs a
                        // new login.
                        edit.clear();
                        edit.commit(); //清除缓存信息
                        PersonInfoActivity.this.finish();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                PersonInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        T.showToast(mContext, "unbind devicetokens failed");

                    }
                });
            }
        });
    }

    /**
     * 显示城市选择框
     */
    public class PopupWindowsCity extends PopupWindow {
        /**
         * Builds the province, city and district picker and shows it at once at the bottom of
         * parent. The outer activity's wheel fields are pointed at this popup's views, so the
         * outer helper methods work on it.
         */
        public PopupWindowsCity(final Context mContext, View parent) {

            super(mContext);

            View view = View.inflate(mContext, R.layout.item_city_popupwindows, null);
            // These assignments replace the wheel fields on each popup, which setUpData,
            // updateCities and updateAreas then use.
            wheel_province = (WheelView) view.findViewById(R.id.wheel_province);
            wheel_city = (WheelView) view.findViewById(R.id.wheel_city);
            wheel_district = (WheelView) view.findViewById(R.id.wheel_district);
            // 添加wheel_province
            wheel_province.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // A province change reloads its cities and ends in updateCities, which also
                    // resets the city row and reloads districts.
                    citys = cityDB.getCitys((provinces.get(wheel.getCurrentItem())).getId());
                    wheel_city.setViewAdapter(new ArrayWheelCityAdapter(mContext, citys));
                    wheel_city.setCurrentItem(0);
                    updateCities();

                }
            });
            // 添加wheel_city
            wheel_city.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // A city change reloads only the districts, using the city list kept from the
                    // last province change.
                    updateAreas(citys);
                }
            });
            // 添加wheel_district
            wheel_district.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                }
            });


            LinearLayout ll_cancel = (LinearLayout) view.findViewById(R.id.ll_cancel);//取消按钮
            LinearLayout ll_ok = (LinearLayout) view.findViewById(R.id.ll_ok); //确定按钮
            final LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Setting a background drawable along with the two flags below lets an outside touch
            // or back press close the popup.
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(view);
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            this.update();


            ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext, provinces);
            wheel_province.setViewAdapter(adapter);
            // Fills every wheel from provinces. The caller must have loaded provinces before this
            // constructor runs.
            setUpData();


            ll_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel plays the hide animation first, and the popup is dismissed only when
                    // it ends.
                    Animation pushUp = AnimationUtils.loadAnimation(mContext, R.anim.pophidden_anim);
                    pushUp.setAnimationListener(new Animation.AnimationListener() {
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
                    ll_popup.startAnimation(pushUp);
                }
            });

            ll_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Reads the current rows of all three wheels; the city and district lists are
                    // the ones last loaded for those rows.
                    provinceName = provinces.get(wheel_province.getCurrentItem()).getSortName(); //省名
                    cityName = citys.get(wheel_city.getCurrentItem()).getModelName(); //城市名
                    // A city without districts gives an empty name and id here.
                    districtName = district.isEmpty() ? "" : district.get(wheel_district.getCurrentItem()).getDistrictName(); //地区名
                    provinceId = (provinces.get(wheel_province.getCurrentItem())).getId();
                    cityId = (citys.get(wheel_city.getCurrentItem())).getId();
                    districtId = district.isEmpty() ? "" : district.get(wheel_district.getCurrentItem()).getId();

                    // Example: province P, city C and district D give "P-C-D"; with no districts
                    // it is "P-C-".
                    String cityStr = provinceName + "-" + cityName + "-" + districtName;

                    // The popup closes right after the request is sent. The city label and city_cn
                    // change only when the server reports success.
                    modifyCityInfo(provinceId, cityId, districtId, cityStr);

                    dismiss();

                }
            });
            // The show animation runs on the inner layout, while the window itself is already
            // visible.
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.popshow_anim));

        }
    }

}
