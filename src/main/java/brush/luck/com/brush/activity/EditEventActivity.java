/*
 * Shows the user's sign-up for one match, chosen by the "mid" intent extra, and lets them change
 * it or cancel it. On creation it asks the server for the saved sign-up, fills the labels and the
 * sex, birthday and is_safe fields, and then asks for the match itself. That second reply sets the
 * event fee, the project list and whether editing is allowed, and it marks the projects the user
 * had already picked. While isEdit is true, tapping a row opens a dialog that writes into its
 * label or field, and tapping a project opens an age-group picker. btn_edit checks the required
 * labels, turns the checked projects into JSON, adds up the fees and posts everything through
 * edit_sign. btn_cancel_info asks for confirmation and then posts cancel_sign.
 */
package brush.luck.com.brush.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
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
import brush.luck.com.brush.dialog.CustomAlertDialog;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One activity serves as click listener for every row and button, and as save listener for the
 * birthday picker. All its state lives in the fields below and is shared by the dialogs and the
 * network callbacks.
 */
public class EditEventActivity extends BaseActivity implements View.OnClickListener,
        DateTimeSelectorDialogBuilder.OnSaveListener {

    private LinearLayout ll_back;
    private LinearLayout ll_no_apply;
    /**
     * Project list inside the scroll view. Tapping a row opens the age-group picker for that
     * project.
     */
    private MultiListView mulv;
    private SignUpAdapter projectAdapter;
    /**
     * Match id taken from the intent and sent with each request. It becomes null if the extra is
     * missing, which replaces the empty default.
     */
    private String mid = "";
    /**
     * Project maps taken from the match reply. Beyond the server's keys, this code writes
     * "is_apply" (the chosen age group) and "isChecked" into each map.
     */
    private List<HashMap<String, Object>> project = new ArrayList<>();
    /**
     * Projects already saved in the sign-up, each read for its "project_id" and "age" keys when
     * event_info marks the matching rows.
     */
    private List<HashMap<String, Object>> isChecked_Project = new ArrayList<>();
    /**
     * Position of the project row tapped last. The picker's listeners use it to know which map to
     * update.
     */
    private int index = 0;
    private List<String> ages = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Sum of the fees of the checked projects. It is reset to zero on every submit, so repeated
     * taps do not add up.
     */
    private double price = 0.00;
    /**
     * Reused list of per-project JSON maps. It is cleared before each submit is built.
     */
    private List<HashMap<String, Object>> project_json = new ArrayList<>();
    private Gson gson;
    private LinearLayout ll_info;
    private Button btn_cancel_info;
    private TextView tv_name, tv_age, tv_sex, tv_card, tv_phone, tv_bx, tv_boy, tv_bz;
    private Button btn_edit, btn_apply;
    private RelativeLayout rl_name, rl_sex, rl_year, rl_card, rl_phone, rl_bx, rl_boy, rl_bz;
    /**
     * Defaults that edit_sign sends until sign_info fills them or the user picks in a dialog.
     */
    private String is_safe = "0";
    /**
     * Sex code sent to the server: "1" is 男, "2" is 女, and "0" is 保密. These are the same codes
     * sign_info decodes.
     */
    private String sex = "1";
    /**
     * Optional team text. It is set on submit and is "" when its label is empty.
     */
    private String team;
    /**
     * Optional note text. It is set on submit and is "" when its label is empty.
     */
    private String note;
    /**
     * Stays null until sign_info supplies a birthday or the user picks one in the date dialog. It
     * holds different forms depending on which of the two set it.
     */
    private String birthday;
    /**
     * Event fee as text from the match reply. On submit it is parsed and added to the project
     * fees, and an empty value counts as zero.
     */
    private String event_money;
    /**
     * Read from the match reply. With status 0, a value of 1 decides whether editing is allowed.
     */
    private int is_member;
    /**
     * Created on the first tap of the birthday row and reused after that, so the listener is only
     * registered once.
     */
    private DateTimeSelectorDialogBuilder dialogBuilder;
    /**
     * Gate for every editable row. Only event_info sets it to true, and only for status 0 together
     * with is_member 1.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_info = (LinearLayout) findViewById(R.id.ll_info);
        mulv = (MultiListView) findViewById(R.id.mulv);
        ll_back.setOnClickListener(this);
        gson = new Gson();
        mid = getIntent().getStringExtra("mid");
        // Starts the chain of two requests. sign_info's callbacks then call event_info.
        sign_info();
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        btn_edit = (Button) findViewById(R.id.btn_edit);
        btn_cancel_info = (Button) findViewById(R.id.btn_cancel_info);
        btn_cancel_info.setOnClickListener(this);
        btn_apply = (Button) findViewById(R.id.btn_apply);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_card = (TextView) findViewById(R.id.tv_card);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_bx = (TextView) findViewById(R.id.tv_bx);
        tv_boy = (TextView) findViewById(R.id.tv_boy);
        tv_bz = (TextView) findViewById(R.id.tv_bz);
        rl_name = (RelativeLayout) findViewById(R.id.rl_name);
        rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
        rl_year = (RelativeLayout) findViewById(R.id.rl_year);
        rl_card = (RelativeLayout) findViewById(R.id.rl_card);
        rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
        rl_bx = (RelativeLayout) findViewById(R.id.rl_bx);
        rl_boy= (RelativeLayout) findViewById(R.id.rl_boy);
        rl_bz = (RelativeLayout) findViewById(R.id.rl_bz);
        rl_name.setOnClickListener(this);
        rl_sex.setOnClickListener(this);
        rl_year.setOnClickListener(this);
        rl_card.setOnClickListener(this);
        rl_phone.setOnClickListener(this);
        rl_bx.setOnClickListener(this);
        rl_boy.setOnClickListener(this);
        rl_bz.setOnClickListener(this);
        btn_edit.setOnClickListener(this);
        // event_info() merges isChecked_Project, which sign_info fills, into the project list, so
        // sign_info's callbacks start it once its response has landed.
        mulv.setFocusable(false);
        // The adapter starts with the empty initial list. event_info later swaps in a new list
        // object, which is why it calls setList before notifying.
        projectAdapter = new SignUpAdapter(mContext, project);
        mulv.setAdapter(projectAdapter);
        mulv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is saved here because the picker's listeners run later and need to
                // know which project map to change.
                index = position;
                HashMap<String, Object> item = project.get(position);
                // This cast assumes each project map holds its age groups under "ages" as a list
                // of strings.
                ages = (List<String>) item.get("ages");
                showProjectDialog(ages);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel_info:
                showCancelDialog();
                break;
            case R.id.btn_edit:
                // The checks run in order, and the first empty required label shows its message
                // and stops the submit. This means only one message appears at a time.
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
                // Team and note are optional. Their text is stored in the fields because edit_sign
                // takes them as arguments.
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
                // Clearing the price and the list first keeps a second tap from counting projects
                // twice.
                price = 0.00;
                if (project_json != null && project_json.size() > 0) {
                    project_json.clear();
                }
                for (int i = 0; i < project.size(); i++) {
                    HashMap<String, Object> map = project.get(i);
                    HashMap<String, Object> json = new HashMap<>();
                    // Only maps whose isChecked is true, set by the age picker or by event_info's
                    // merge, go into the request.
                    boolean isChecked = Tools.formatBoolean(map.get("isChecked"));
                    if (isChecked) {
                        String project_name = Tools.formatString(map.get("project_name"));
                        String project_id = Tools.formatString(map.get("project_id"));
                        String is_apply = Tools.formatString(map.get("is_apply"));
                        json.put("project_id", project_id);
                        json.put("project_name", project_name);
                        // The chosen age-group text travels under the key "age". For example, a
                        // checked map {project_id:"3", project_name:"A", is_apply:"U12", fee:"50"}
                        // yields {"project_id":"3","project_name":"A","age":"U12"} and adds 50 to
                        // price.
                        json.put("age", is_apply);
                        project_json.add(json);
                        String fee = Tools.formatString(project.get(i).get("fee"));
                        // An empty fee counts as zero. Any text that Double.parseDouble cannot
                        // read throws NumberFormatException here.
                        if (!Tools.isNull(fee)) {
                            price += Double.parseDouble(fee);
                        }
                    }
                }
                String project_json_str = gson.toJson(project_json);
                System.out.print(project_json_str);
                double event_fee = 0.00;
                if (!Tools.isNull(event_money)) {
                    event_fee = Double.parseDouble(event_money);
                }
                // For example, project fees of 50 and 30 plus an event fee of "20" give 100.0.
                // That value is sent as the string "100.0".
                double sum_fee = price + event_fee;
                // Sex and birthday come from the sex and birthday fields, not from the labels. An
                // empty string is passed for the certificate argument.
                edit_sign(tv_name.getText().toString().trim(), sex, birthday, tv_card.getText().toString().trim(),
                        tv_phone.getText().toString().trim(), "", gson.toJson(project_json), sum_fee + "", team, note);
                break;
            case R.id.ll_back:
                finish();
                break;
            // Each info row opens its editor only when isEdit is true. Otherwise the tap does
            // nothing.
            case R.id.rl_boy:
                if (isEdit) {
                    showBaseDialog(6);
                }
                break;
            case R.id.rl_bx:
                if (isEdit) {
                    showInsuranceDialog();
                }
                break;
            case R.id.rl_bz:
                if (isEdit) {
                    showBaseDialog(7);
                }
                break;
            case R.id.rl_card:
                if (isEdit) {
                    showBaseDialog(4);
                }
                break;
            case R.id.rl_name:
                if (isEdit) {
                    showBaseDialog(1);
                }
                break;
            case R.id.rl_phone:
                if (isEdit) {
                    showBaseDialog(5);
                }
                break;
            case R.id.rl_sex:
                if (isEdit) {
                    showSexDialog();
                }
                break;
            case R.id.rl_year:
                if (isEdit) {
                    // The builder is fetched once and bound to this activity, so a chosen date
                    // always arrives in onSaveSelectedDate.
                    if (dialogBuilder == null) {
                        dialogBuilder = DateTimeSelectorDialogBuilder.getInstance(this);
                        dialogBuilder.setOnSaveListener(this);
                    }
                    dialogBuilder.show();
                }
                break;
        }
    }

    /**
     * Confirmation before cancelling. Only the positive button calls cancel_sign, and the negative
     * button's handler is empty.
     */
    private void showCancelDialog() {
        new CustomAlertDialog(mContext).builder()
                .setTitle("温馨提示")
                .setMsg("是否取消该赛事报名？")
                .setCancelable(true)
                .setNegativeButton("稍后", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel_sign();
                    }
                }).show();
    }

    /**
     * One text-input dialog, three quarters of the screen wide, serves five fields. The flag picks
     * the prompt and the target label: 1 is name, 4 is card, 5 is phone (with a phone keypad), 6
     * is team and 7 is note. Any other flag leaves the prompts unset and writes nothing.
     */
    private void showBaseDialog(final int flag) {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT,
                R.layout.wind_dialog_xml, R.style.Theme_dialog);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        final TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
        final TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);
        switch (flag) {
            case 1:
                tv_msg.setText("填写姓名");
                tv_title.setText("请输入您的姓名");
                break;
            case 4:
                tv_msg.setText("填写身份证号");
                tv_title.setText("请输入您的身份证");
                break;
            case 5:
                tv_msg.setText("填写联系电话");
                et_name.setInputType(InputType.TYPE_CLASS_PHONE);
                tv_title.setText("请输入您的联系方式");
                break;
            case 6:
                tv_msg.setText("填写代表队伍");
                tv_title.setText("请输入代表队伍");
                break;
            case 7:
                tv_msg.setText("填写备注信息");
                tv_title.setText("请输入备注");
                break;
        }
        // The soft keyboard is requested once the dialog is showing, so the EditText can receive
        // it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_name, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = et_name.getText().toString().trim();
                // Blank input leaves the label as it was, but the dialog still closes.
                if (!Tools.isNull(content)) {
                    switch (flag) {
                        case 1:
                            tv_name.setText(content);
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
                        case 7:
                            tv_bz.setText(content);
                            break;
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 性别
     */
    private void showSexDialog() {
        // Each of the three options sets both the visible label and the sex code that is sent on
        // submit, then closes the dialog.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT,
                R.layout.wind_sex_xml, R.style.Theme_dialog);
        TextView bm = (TextView) dialog.findViewById(R.id.tv_bm);
        TextView boy = (TextView) dialog.findViewById(R.id.tv_boy);
        TextView gray = (TextView) dialog.findViewById(R.id.tv_gray);
        bm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing 保密 sends sex code "0", as the sign-up form does.
                tv_sex.setText("保密");
                sex = "0";
                dialog.dismiss();
            }
        });
        boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_sex.setText("男");
                sex = "1";
                dialog.dismiss();
            }
        });
        gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_sex.setText("女");
                sex = "2";
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 保险
     */
    private void showInsuranceDialog() {
        // Only the two options with listeners change anything. "购买" stores is_safe "1" and "不购买"
        // stores "0", and edit_sign sends that value.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT,
                R.layout.wind_insurance_xml, R.style.Theme_dialog);
        TextView bm = (TextView) dialog.findViewById(R.id.tv_bm);
        TextView boy = (TextView) dialog.findViewById(R.id.tv_boy);
        TextView gray = (TextView) dialog.findViewById(R.id.tv_gray);
        boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_bx.setText("购买");
                is_safe = "1";
                dialog.dismiss();
            }
        });
        gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_bx.setText("不购买");
                is_safe = "0";
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the edited sign-up. On a success status it shows the server's message and closes the
     * screen. On any other status it toasts the message and stays, so the user can retry.
     */
    private void edit_sign(String name, String sex, String birthday, String card, String phone, String certificate, String projects, String price, String team, String note) {
        // SHOW_DIALOG is sent before the request. Both callbacks send CLOSE_DIALOG, so the two stay paired
        // whichever way the request ends.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    SimpleHUD.showSuccessMessage(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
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
        // LinkedHashMap keeps the parameters in the order they are put.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The first ten digits of the millisecond clock give whole seconds. For example,
        // 1234567890123 becomes "1234567890".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        // The token is the MD5 of that time string followed by HttpUtil.KEY, so it always matches
        // the "time" sent beside it.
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
        // The insurance choice comes from the is_safe field, which is set by sign_info or the
        // insurance dialog, not from a parameter.
        params.put("safe", is_safe);
        params.put("note", note);
        params.put("team", team);
        controller.getData(HttpUtil.edit_sign, params);
    }

    /**
     * Cancels this sign-up. On success it sets RESULT_OK before finishing, which tells the calling
     * screen that the cancellation went through.
     */
    private void cancel_sign() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    SimpleHUD.showSuccessMessage(mContext, "取消成功");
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
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("mid", mid);
        controller.getData(HttpUtil.match_cancel_sign, params);
    }

    /**
     * Loads the match. It sends no SHOW_DIALOG of its own and only runs from sign_info's
     * callbacks, which have already sent CLOSE_DIALOG.
     */
    private void event_info() {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    event_money = Tools.formatString(item.get("fee"));
                    // This replaces the project list with the server's maps. From here on, the
                    // picker and the submit work on these maps.
                    project = (List<HashMap<String, Object>>) item.get("projects");
                    is_member = Tools.formatInt(item.get("is_member"));
                    int status_code = Tools.formatInt(item.get("status"));
                    ll_info.setVisibility(View.VISIBLE);
                    // With status 0 a member can edit, and both buttons appear. A non-member gets
                    // a disabled button saying to contact support. Statuses 1 and 2 both lock the
                    // form with a disabled "expired" button. Any other code leaves isEdit and the
                    // buttons unchanged.
                    switch (status_code) {
                        case 0:
                            if (is_member == 1) {
                                isEdit = true;
                                btn_edit.setVisibility(View.VISIBLE);
                                btn_cancel_info.setVisibility(View.VISIBLE);
                            } else {
                                isEdit = false;
                                btn_edit.setVisibility(View.GONE);
                                btn_cancel_info.setVisibility(View.GONE);
                                btn_apply.setText("如需修改请联系客服");
                                btn_apply.setEnabled(false);
                                btn_apply.setBackgroundResource(R.drawable.btn_bg_false);
                                btn_apply.setVisibility(View.VISIBLE);
                            }

                            break;
                        case 1:
                            isEdit = false;
                            btn_edit.setVisibility(View.GONE);
                            btn_cancel_info.setVisibility(View.GONE);
                            btn_apply.setText("报名信息已过期");
                            btn_apply.setVisibility(View.VISIBLE);
                            btn_apply.setEnabled(false);
                            btn_apply.setBackgroundResource(R.drawable.btn_bg_false);
                            break;
                        case 2:
                            isEdit = false;
                            btn_edit.setVisibility(View.GONE);
                            btn_cancel_info.setVisibility(View.GONE);
                            btn_apply.setText("报名信息已过期");
                            btn_apply.setVisibility(View.VISIBLE);
                            btn_apply.setEnabled(false);
                            btn_apply.setBackgroundResource(R.drawable.btn_bg_false);
                            break;
                    }
                    // Marks the saved projects in the match list by matching project_id. For
                    // example, saved [{project_id:"3", age:"U12"}] against match ids "1" and "3"
                    // sets is_apply "U12" and isChecked true on the "3" map only. If sign_info
                    // failed, the list is still empty and nothing is marked.
                    for (int i = 0; i < isChecked_Project.size(); i++) {
                        HashMap<String, Object> checked = isChecked_Project.get(i);
                        String isChecked_Id = Tools.formatString(checked.get("project_id"));
                        String age = Tools.formatString(checked.get("age"));
                        for (int j = 0; j < project.size(); j++) {
                            String project_id = Tools.formatString(project.get(j).get("project_id"));
                            if (isChecked_Id.equals(project_id)) {
                                project.get(j).put("is_apply", age);
                                project.get(j).put("isChecked", true);
                            }
                        }
                    }
                    // The adapter still points at the old list object until setList gives it the
                    // new one.
                    projectAdapter.setList(project);
                    projectAdapter.notifyDataSetChanged();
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
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("mid", mid);
        controller.getData(HttpUtil.match, params);
    }

    /**
     * Fetches the saved sign-up with the same signed parameters as the other requests. It also
     * shows the progress dialog that both callbacks close.
     */
    private void sign_info() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    String name = Tools.formatString(item.get("name"));
                    // The saved sex and is_safe also go into the fields, so edit_sign resends them.
                    String sex = Tools.formatString(item.get("sex"));
                    String birthday = Tools.formatString(item.get("birthday"));
                    String card = Tools.formatString(item.get("card"));
                    String phone = Tools.formatString(item.get("phone"));
                    String is_safe = Tools.formatString(item.get("is_safe"));
                    String team = Tools.formatString(item.get("team"));
                    String note = Tools.formatString(item.get("note"));
                    // Kept for event_info, which runs next and marks these projects in the match
                    // list.
                    isChecked_Project = (List<HashMap<String, Object>>) item.get("projects");
                    // Each value is applied only when it is non-empty, so a missing value leaves
                    // the label's current text and the field's default.
                    if (!Tools.isNull(name)) {
                        tv_name.setText(name);
                    }
                    if (!Tools.isNull(sex)) {
                        EditEventActivity.this.sex = sex;
                        if (sex.equals("1")) {
                            tv_sex.setText("男");
                        } else if (sex.equals("2")) {
                            tv_sex.setText("女");
                        } else if (sex.equals("0")) {
                            tv_sex.setText("保密");
                        } else {
                            // Any other sex code shows an empty label. btn_edit will then refuse
                            // to submit until a sex is chosen.
                            tv_sex.setText("");
                        }
                    }
                    if (!Tools.isNull(birthday)) {
                        tv_age.setText(Tools.SubTime(birthday));
                        // The birthday field keeps it as received, while tv_age shows the text
                        // that Tools.SubTime derives from it.
                        EditEventActivity.this.birthday = birthday;
                    }
                    if (!Tools.isNull(card)) {
                        tv_card.setText(card);
                    }
                    if (!Tools.isNull(phone)) {
                        tv_phone.setText(phone);
                    }
                    // Codes other than "0" and "1" are still stored in the field, but they leave
                    // the insurance label untouched.
                    if (!Tools.isNull(is_safe)) {
                        EditEventActivity.this.is_safe = is_safe;
                        if (is_safe.equals("0")) {
                            tv_bx.setText("不购买");
                        } else if (is_safe.equals("1")) {
                            tv_bx.setText("购买");
                        }
                    }
                    if (!Tools.isNull(team)) {
                        tv_boy.setText(team);
                    }
                    if (!Tools.isNull(note)) {
                        tv_bz.setText(note);
                    }
                } else {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
                // Called after both a success and a server error, and also in the failure callback
                // below, so the match info loads whichever way this request ends.
                event_info();
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
                event_info();
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("mid", mid);
        controller.getData(HttpUtil.sign_info, params);
    }

    /**
     * Age-group picker for the project at index. Picking a group checks the project, "不报名"
     * unchecks it so submit leaves it out, and cancel changes nothing.
     */
    private void showProjectDialog(final List<String> ages) {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT,
                R.layout.wind_age_xml, R.style.Theme_dialog);
        // Stored in a field, but looked up again from each new dialog, so it always refers to the
        // current one.
        ll_no_apply = (LinearLayout) dialog.findViewById(R.id.ll_no_apply);
        ListView listView = (ListView) dialog.findViewById(R.id.lv);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
        tv_msg.setText("请选择年龄组");
        listView.setAdapter(new AgeGroupAdapter(ages));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen string becomes the project's is_apply, which is what submit sends as
                // "age".
                String age = ages.get(position);
                project.get(index).put("is_apply", age);
                project.get(index).put("isChecked", true);
                projectAdapter.setList(project);
                projectAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        ll_no_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The project stays in the list and shows "不报名", but with isChecked false the
                // submit loop skips it.
                project.get(index).put("is_apply", "不报名");
                projectAdapter.setList(project);
                project.get(index).put("isChecked", false);
                projectAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onSaveSelectedDate(String selectedDate) {
        // The label shows the picked date text, while birthday holds the value that
        // Tools.getStringToGetLongTime converts it to. That converted value is the one sent as
        // birthday.
        birthday = Tools.getStringToGetLongTime(selectedDate);
        tv_age.setText(selectedDate);
    }

    /**
     * Shows each age-group string as one row of the picker's ListView.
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
        public Object getItem(int position) {
            // This returns the position, not the string. The picker's click listener reads ages by
            // position directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are inflated once and then reused, with the holder caching the TextView lookup.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.age_item, null);
                holder.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            String name = ages.get(position);
            // A null or empty entry sets "" so that a reused row does not keep the previous row's
            // text.
            if (!Tools.isNull(name)) {
                holder.tv_age.setText(name);
            } else {
                holder.tv_age.setText("");
            }
            return convertView;
        }

        class Holder {
            TextView tv_age;
        }

    }
}
