/*
 * Runs the match sign-up form. The intent supplies a match id, a base fee and a list of project
 * maps, and those maps fill a list whose rows open an age-group picker that marks each project as
 * chosen or not. Taps on the other rows open small dialogs that write into TextViews and into the
 * sex, birthday, is_safe and img fields. The sign-up button checks the required TextViews, builds
 * a JSON array from the checked projects, adds their fees to the base fee and posts everything in
 * one request. A successful reply stores the entered details in SharedPreferences, and
 * initApplyInfo reads them back to pre-fill the form on the next visit.
 */
package brush.luck.com.brush.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.SignUpAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.customview.MultiListView;
import brush.luck.com.brush.date_wheelview.DateTimeSelectorDialogBuilder;
import brush.luck.com.brush.dialog.ActionSheetDialog;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.FileUtils;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 比赛报名
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener, DateTimeSelectorDialogBuilder.OnSaveListener {
    /**
     * Built on the first tap of the birth-date row and reused after that, so this activity
     * registers itself as the save listener only once.
     */
    private DateTimeSelectorDialogBuilder dialogBuilder;
    /**
     * Match id taken from the "mid" extra and sent unchanged as the "mid" request parameter.
     */
    private String mid = "";
    /**
     * Base fee string from the "fee" extra. It is parsed as a double at submit time and counts as
     * 0 when empty.
     */
    private String event_money;
    /**
     * Project rows shared with SignUpAdapter. showProjectDialog writes "is_apply" and "isChecked"
     * into these maps, and the submit step reads them back. onCreate replaces this list with the
     * "project" extra, or with an empty list when that extra is missing.
     */
    private List<HashMap<String, Object>> project = new ArrayList<>();
    /**
     * Rebuilt on each submit from the checked projects only. Each entry holds project_id,
     * project_name and the chosen age group under "age".
     */
    private List<HashMap<String, Object>> project_json = new ArrayList<>();
    /**
     * Age groups of the project row tapped last, taken from its "ages" entry. AgeAdapter reads
     * this field directly.
     */
    private List<String> ages = new ArrayList<>();
    /**
     * Position of the project row tapped last. The age-group dialog's handlers update
     * project.get(index).
     */
    private int index = 0;
    private int lastIndex = -1;
    /**
     * Sum of the checked project fees. It is reset to 0 at each submit before being summed again.
     */
    private double price = 0.00;
    private SharedPreferences.Editor edit;
    private LinearLayout ll_back, ll_no_apply;
    private MultiListView mulv;
    private RelativeLayout rl_name, rl_sex, rl_year, rl_card, rl_phone, rl_bx, rl_boy, rl_bz;
    private Button btn_baoming;
    private TextView tv_name, tv_sex, tv_age, tv_card, tv_bx, tv_boy, tv_bz, tv_phone;
    private SignUpAdapter adapter;
    /**
     * sex holds the code sent to the server ("0", "1" or "2") and starts at "1". img takes the
     * path from the upload reply, and is_safe is "1" or "0" from the insurance dialog. birthday is
     * the converted date-picker value or the value restored from preferences, and it stays null
     * until one of those sets it.
     */
    private String sex = "1", img = "", is_safe = "0", note, team, birthday;
    /**
     * File written by FileUtils.saveBitmap for the latest cropped bitmap, then passed to
     * uploadCard.
     */
    private File file;
    private Gson gson;
    /**
     * Main-thread handler used here only to delay the keyboard request in showBaseDialog.
     */
    private Handler handler = new Handler();

    /**
     * Reads the extras, binds the views and their click listeners, pre-fills the form and attaches
     * the project list. initApplyInfo must run after the TextViews are found, because it writes
     * into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        mid = getIntent().getStringExtra("mid");
        event_money = getIntent().getStringExtra("fee");
        // The editor is kept for the life of the activity and committed in the sign-up success
        // callback.
        edit = sp.edit();
        gson = new Gson();
        // Unchecked cast. The extra must be a List of HashMap<String, Object> whose maps carry the
        // keys read below, such as "ages", "fee", "project_id" and "project_name".
        project = (List<HashMap<String, Object>>) getIntent().getSerializableExtra("project");
        // A missing extra becomes an empty list, so the adapter and the submit loop see zero
        // projects instead of null.
        if (project == null) {
            project = new ArrayList<>();
        }
        //初始化控件
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        mulv = (MultiListView) findViewById(R.id.mulv);
        rl_name = (RelativeLayout) findViewById(R.id.rl_name);
        rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
        rl_year = (RelativeLayout) findViewById(R.id.rl_year);
        rl_card = (RelativeLayout) findViewById(R.id.rl_card);
        rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
        btn_baoming = (Button) findViewById(R.id.btn_baoming);
        rl_bx = (RelativeLayout) findViewById(R.id.rl_bx);
        rl_boy = (RelativeLayout) findViewById(R.id.rl_boy);
        rl_bz = (RelativeLayout) findViewById(R.id.rl_bz);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_card = (TextView) findViewById(R.id.tv_card);
        tv_boy = (TextView) findViewById(R.id.tv_boy);
        tv_bx = (TextView) findViewById(R.id.tv_bx);
        tv_bz = (TextView) findViewById(R.id.tv_bz);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        btn_baoming.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        rl_name.setOnClickListener(this);
        rl_sex.setOnClickListener(this);
        rl_year.setOnClickListener(this);
        rl_card.setOnClickListener(this);
        rl_phone.setOnClickListener(this);
        rl_bx.setOnClickListener(this);
        rl_boy.setOnClickListener(this);
        rl_bz.setOnClickListener(this);
        initApplyInfo();
        // The adapter gets this same list object, so changes made by showProjectDialog reach it
        // before notifyDataSetChanged.
        adapter = new SignUpAdapter(mContext, project);
        mulv.setAdapter(adapter);
        mulv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // index must be set before the dialog opens, because the dialog's click handlers
                // write to project.get(index) later.
                index = i;
                HashMap<String, Object> item = project.get(i);
                // Also overwrites the ages field with this project's age groups before the picker
                // shows them.
                ages = (List<String>) item.get("ages");
                showProjectDialog(ages);
            }
        });
    }

    /**
     * Restores the values saved by the last successful sign-up. Each key is applied only when it
     * is non-empty, so a first visit keeps the layout's texts and the field defaults (sex "1",
     * birthday null). ev_sexId goes to sex and ev_birthday goes to birthday, so a restored form
     * sends the same codes as the labels it shows.
     */
    private void initApplyInfo() {
        String ev_time = sp.getString("ev_time", "");
        String ev_name = sp.getString("ev_name", "");
        String ev_sex = sp.getString("ev_sex", "");
        String ev_card = sp.getString("ev_card", "");
        String ev_phone = sp.getString("ev_phone", "");
        String ev_sexId = sp.getString("ev_sexId", "");
        String ev_birthday = sp.getString("ev_birthday", "");
        if (!Tools.isNull(ev_sexId)) {
            sex = ev_sexId;
        }
        if (!Tools.isNull(ev_birthday)) {
            birthday = ev_birthday;
        }
        if (!Tools.isNull(ev_time)) {
            tv_age.setText(ev_time);
        }
        if (!Tools.isNull(ev_name)) {
            tv_name.setText(ev_name);
        }
        if (!Tools.isNull(ev_sex)) {
            tv_sex.setText(ev_sex);
        }
        if (!Tools.isNull(ev_card)) {
            tv_card.setText(ev_card);
        }
        if (!Tools.isNull(ev_phone)) {
            tv_phone.setText(ev_phone);
        }
    }

    /**
     * Dispatches taps on the rows, the back view and the sign-up button. For sign-up, the five
     * required TextViews are checked in order, and the first empty one shows a message and stops
     * the submit.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_baoming:
                // Each check trims first, so text made only of spaces counts as empty.
                if (Tools.isNull(tv_name.getText().toString().trim())) {
                    SimpleHUD.showInfoMessage(this, "请输入姓名");
                    return;
                }

                if (Tools.isNull(tv_sex.getText().toString().trim())) {
                    SimpleHUD.showInfoMessage(this, "请选择性别");
                    return;
                }

                if (Tools.isNull(tv_age.getText().toString().trim())) {
                    SimpleHUD.showInfoMessage(this, "请选择年龄");
                    return;
                }

                if (Tools.isNull(tv_card.getText().toString().trim())) {
                    SimpleHUD.showInfoMessage(this, "请输入身份证号");
                    return;
                }

                if (Tools.isNull(tv_phone.getText().toString().trim())) {
                    SimpleHUD.showInfoMessage(this, "请输入电话号码");
                    return;
                }

                // Team and note are optional. An empty value becomes "" rather than null, so the
                // params map always gets a string.
                if (Tools.isNull(tv_boy.getText().toString().trim())) {
                    team = "";
                } else {
                    team = tv_boy.getText().toString().trim();
                }

                if (Tools.isNull(tv_bz.getText().toString().trim())) {
                    note = "";
                } else {
                    note = tv_bz.getText().toString().trim();
                }
                // price and project_json are reset first. A rejected or failed request leaves the
                // activity open, and without the reset a second press would count the fees and
                // entries twice.
                price = 0.00;
                if (project_json != null && project_json.size() > 0) {
                    project_json.clear();
                }
                for (int i = 0; i < project.size(); i++) {
                    HashMap<String, Object> map = project.get(i);
                    HashMap<String, Object> jsonMap = new HashMap<>();
                    // Only projects with isChecked true go into the JSON and the price.
                    // showProjectDialog sets that flag.
                    boolean isChecked = Tools.formatBoolean(map.get("isChecked"));
                    if (isChecked) {
                        String project_name = Tools.formatString(map.get("project_name"));
                        String project_id = Tools.formatString(map.get("project_id"));
                        String is_apply = Tools.formatString(map.get("is_apply"));
                        jsonMap.put("project_id", project_id);
                        jsonMap.put("project_name", project_name);
                        // The server field "age" gets the age group stored under "is_apply".
                        jsonMap.put("age", is_apply);
                        project_json.add(jsonMap);

                        // Example: checked fees "30" and "20" with a fee extra of "50" give price
                        // 50.0 and sum_fee 100.0. A fee string that is not a number throws
                        // NumberFormatException here.
                        String fee = Tools.formatString(project.get(i).get("fee"));
                        if (!Tools.isNull(fee)) {
                            price += Double.parseDouble(fee);
                        }
                    }
                }
                String toJson = gson.toJson(project_json);
                System.out.print(toJson);
                double event_fee = 0.00;
                if (!Tools.isNull(event_money)) {
                    event_fee = Double.parseDouble(event_money);
                }
                // sum_fee + "" uses Double.toString, so a whole total is sent with ".0", as in
                // "100.0".
                double sum_fee = price + event_fee;
                // sex and birthday are passed from fields rather than from the views, because the
                // views show labels and dates while the server gets codes and the converted
                // birthday.
                match_sign(tv_name.getText().toString().trim(), sex, birthday, tv_card.getText().toString().trim(), tv_phone.getText().toString().trim(), img, gson.toJson(project_json), sum_fee + "", team, note);
                break;
            case R.id.ll_back:
                finish();
                break;
            case R.id.rl_name:
                showBaseDialog(1);
                break;
            case R.id.rl_boy:
                showBaseDialog(6);
                break;
            case R.id.rl_bz:
                showBaseDialog(7);
                break;
            case R.id.rl_phone:
                showBaseDialog(5);
                break;
            case R.id.rl_sex:
                showSexDialog();
                break;
            // The picker reports back through onSaveSelectedDate, which sets both birthday and the
            // age TextView.
            case R.id.rl_year:
                if (dialogBuilder == null) {
                    dialogBuilder = DateTimeSelectorDialogBuilder.getInstance(this);
                    dialogBuilder.setOnSaveListener(this);
                }
                dialogBuilder.show();
                break;
            case R.id.rl_card:
                showBaseDialog(4);
                break;
            case R.id.rl_bx:
                showInsuranceDialog();
                break;
            default:
                break;
        }
    }

    /**
     * One text-entry dialog serves five fields. flag picks the labels and the target view: 1 name,
     * 4 ID card, 5 phone, 6 team, 7 note. Any other flag keeps the layout's own labels and writes
     * nothing.
     */
    private void showBaseDialog(final int flag) {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, R.layout.wind_dialog_xml, R.style.Theme_dialog);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);
        switch (flag) {
            case 1:
                tv_msg.setText("填写姓名");
                tv_title.setText("请输入您的姓名");
                break;
            case 7:
                tv_msg.setText("填写备注信息");
                tv_title.setText("请输入备注");
                break;
            case 4:
                tv_msg.setText("填写身份证号");
                tv_title.setText("请输入您的身份证");
                break;
            case 6:
                tv_msg.setText("填写代表队伍");
                tv_title.setText("请输入代表队伍");
                break;
            case 5:
                tv_msg.setText("填写联系电话");
                // Only the phone dialog switches to phone input. The other flags keep the layout's
                // input type.
                et_name.setInputType(InputType.TYPE_CLASS_PHONE);
                tv_title.setText("请输入您的联系方式");
                break;
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The soft keyboard is requested 50 ms after the dialog shows. Calling
                // showSoftInput straight from onShow can be ignored before the dialog window has
                // input focus.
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
            public void onClick(View view) {
                String content = et_name.getText().toString().trim();
                // Empty or blank input closes the dialog without touching the field, so an
                // existing value cannot be cleared this way.
                if (!Tools.isNull(content)) {
                    switch (flag) {
                        case 1:
                            tv_name.setText(content);
                            break;
                        case 7:
                            tv_bz.setText(content);
                            break;
                        case 4:
                            tv_card.setText(content);
                            break;
                        case 5:
                            tv_phone.setText(content);
                            break;
                        case 6:
                            tv_boy.setText(content);
                            break;
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Action sheet with two items: the first calls takePhoto and the second calls selectPhoto.
     */
    private void showAvatarDialog() {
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
     * Each option sets both the visible label and the code in sex, so the two stay in step: 男 is 1
     * and 女 is 2.
     */
    private void showSexDialog() {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, R.layout.wind_sex_xml, R.style.Theme_dialog);
        TextView bm = (TextView) dialog.findViewById(R.id.tv_bm);
        TextView boy = (TextView) dialog.findViewById(R.id.tv_boy);
        TextView gray = (TextView) dialog.findViewById(R.id.tv_gray);
        bm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "保密" is sent as sex code "0", so no earlier or default code goes out with it.
                tv_sex.setText("保密");
                sex = "0";
                dialog.dismiss();
            }
        });
        boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_sex.setText("男");
                sex = "1";
                dialog.dismiss();
            }
        });
        gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_sex.setText("女");
                sex = "2";
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * tv_boy sets the label "购买" with is_safe "1", and tv_gray sets "不购买" with "0". Until a choice
     * is made, is_safe keeps its starting "0".
     */
    private void showInsuranceDialog() {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, R.layout.wind_insurance_xml, R.style.Theme_dialog);
        TextView bm = (TextView) dialog.findViewById(R.id.tv_bm);
        TextView boy = (TextView) dialog.findViewById(R.id.tv_boy);
        TextView gray = (TextView) dialog.findViewById(R.id.tv_gray);
        boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_bx.setText("购买");
                is_safe = "1";
                dialog.dismiss();
            }
        });
        gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_bx.setText("不购买");
                is_safe = "0";
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the ages field through AgeAdapter in a dialog half the screen high. A tap puts the
     * chosen entry into tv_age, but only when it is non-empty.
     */
    private void showAgeDialog() {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 2, R.layout.wind_age_xml, R.style.Theme_dialog);
        ListView listView = (ListView) dialog.findViewById(R.id.lv);
        listView.setAdapter(new AgeAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String age = ages.get(i);
                if (!Tools.isNull(age)) {
                    tv_age.setText(age);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Called by the date picker. birthday gets the converted value that is sent and saved, while
     * tv_age shows the selected date text that the required-age check reads.
     */
    @Override
    public void onSaveSelectedDate(String selectedDate) {
        birthday = Tools.getStringToGetLongTime(selectedDate);
        tv_age.setText(selectedDate);
    }

    /**
     * Age-group picker for the project at index. Picking a group stores it as "is_apply" and marks
     * the project checked. The no-apply row stores "不报名" and unchecks the project, and cancel
     * leaves the map unchanged. The submit loop reads exactly these two keys.
     */
    private void showProjectDialog(final List<String> ages) {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, R.layout.wind_age_xml, R.style.Theme_dialog);
        ll_no_apply = (LinearLayout) dialog.findViewById(R.id.ll_no_apply);
        ListView listView = (ListView) dialog.findViewById(R.id.lv);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
        tv_msg.setText("请选择年龄组");
        // AgeGroupAdapter keeps its own reference to the list it was given, so the dialog lists that
        // project's groups even if the ages field changes later.
        listView.setAdapter(new AgeGroupAdapter(ages));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String age = ages.get(i);
                project.get(index).put("is_apply", age);
                project.get(index).put("isChecked", true);
                // setList passes the same list back, and notifyDataSetChanged redraws the rows
                // with the new group.
                adapter.setList(project);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        ll_no_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked becomes false, so the next submit leaves this project out of the JSON
                // and the total price.
                project.get(index).put("is_apply", "不报名");
                adapter.setList(project);
                project.get(index).put("isChecked", false);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Handles the photo flow. Request 0 crops the image at mImageCaptureUri, and request 1 first
     * takes the picked Uri from the result. Request 3 takes the cropped bitmap from the "data"
     * extra, saves it under a millisecond-timestamp name and uploads it. Results other than
     * RESULT_OK are ignored, and any exception in these steps is printed and dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                Bundle extras;
                Bitmap mLogPhoto;
                switch (requestCode) {
                    case 0:
                        cropImage(mImageCaptureUri);
                        break;
                    case 1:
                        mImageCaptureUri = data.getData();
                        cropImage(mImageCaptureUri);
                        break;
                    case 3:
                        extras = data.getExtras();
                        if (extras != null) {
                            mLogPhoto = (Bitmap) extras.get("data");
                            String fileName = String.valueOf(System.currentTimeMillis());
                            file = FileUtils.saveBitmap(mLogPhoto, fileName);
                            uploadCard(file);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //上传图片接口
    private void uploadCard(File file) {
        // SHOW_DIALOG is sent before the request and CLOSE_DIALOG on both success and failure, so every
        // request sends each message exactly once.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        // On a reply whose status equals HttpUtil.SUCCEED, img gets the "path" value from the data
        // map. Any other status shows the server's message, and a failed request shows a
        // network-error toast.
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    img = Tools.formatString(item.get("path"));
                    if (!Tools.isNull(img)) {

                    }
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
        LinkedHashMap<String, File> fileparams = new LinkedHashMap<>();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The first ten digits of the 13-digit millisecond clock are the time in whole seconds;
        // for example, 1234567890123 gives "1234567890". The token is the MD5 of that string
        // followed by HttpUtil.KEY, and the token and the time are sent together.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // The saved image file goes into the file params under the name "img".
        fileparams.put("img", file);
        controller.getData(HttpUtil.upload, params, fileparams);
    }

    //报名接口
    private void match_sign(final String name, final String sex, final String birthday, final String card, final String phone, String certificate, String projects, String price, String team, String note) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    T.showToast(mContext, "报名成功");
                    // The entered details are saved only after the server accepts the sign-up, so
                    // that initApplyInfo can pre-fill them next time. Both the sex label and the
                    // sex code are stored, so the form shows and sends the same choice.
                    edit.putString("ev_name", name);
                    edit.putString("ev_sex", tv_sex.getText().toString().trim());
                    edit.putString("ev_sexId", sex);
                    edit.putString("ev_birthday", birthday);
                    edit.putString("ev_time", tv_age.getText().toString().trim());
                    edit.putString("ev_card", card);
                    edit.putString("ev_phone", phone);
                    edit.commit();
                    // RESULT_OK tells the caller the sign-up went through, and then this screen
                    // closes. If the server rejects the sign-up, the activity stays open with the
                    // message, so the form can be sent again.
                    setResult(RESULT_OK);
                    finish();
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
        // Same seconds-timestamp and MD5 token scheme as in uploadCard.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("mid", mid);
        params.put("name", name);
        params.put("sex", sex);
        params.put("birthday", birthday);
        params.put("card", card);
        params.put("phone", phone);
        params.put("certificate", "");
        params.put("projects", projects);
        params.put("price", price);
        // safe comes from is_safe rather than from a parameter, so it is whatever the insurance
        // dialog last set, or "0" by default.
        params.put("safe", is_safe);
        params.put("note", note);
        params.put("team", team);
        controller.getData(HttpUtil.match_sign, params);
    }

    /**
     * Reads the outer ages field on every call, so it shows the groups of whichever project was
     * tapped last. getItem returns the position, not the string.
     */
    private class AgeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ages.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // A new row is inflated only when no recycled view is passed in. Otherwise the holder
            // stored in the view's tag is reused.
            if (view == null) {
                holder = new Holder();
                view = View.inflate(mContext, R.layout.age_item, null);
                holder.tv_age = (TextView) view.findViewById(R.id.tv_age);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.tv_age.setText(ages.get(i));
            return view;
        }

        class Holder {
            TextView tv_age;
        }
    }

    /**
     * Uses the same row layout as AgeAdapter but is bound to the list passed in.
     */
    private class AgeGroupAdapter extends BaseAdapter {
        private List<String> ages;

        public AgeGroupAdapter(List<String> ages) {
            this.ages = ages;
        }

        @Override
        public int getCount() {
            return ages.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            if (view == null) {
                holder = new Holder();
                view = View.inflate(mContext, R.layout.age_item, null);
                holder.tv_age = (TextView) view.findViewById(R.id.tv_age);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            String name = ages.get(i);
            // Entries that Tools.isNull reports as empty are shown as blank text, which also
            // clears text left on a recycled row.
            if (!Tools.isNull(name)) {
                holder.tv_age.setText(name);
            } else {
                holder.tv_age.setText("");
            }
            return view;
        }

        class Holder {
            TextView tv_age;
        }
    }
}
