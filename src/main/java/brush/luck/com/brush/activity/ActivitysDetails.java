/*
 * Shows one event's details screen: it loads the event named by the intent's aid and fills the
 * cover, text rows, member grid and image list from the server's data map, then sets the follow
 * and sign-up buttons from flags in that map. Follow, sign-up, report and load each post a request
 * signed the same way and update the views in their success callback. The last data map, the
 * organizer's id, name and phone, and the member list are kept in fields so later click handlers
 * can read them. When the viewer owns the event, the top-right label becomes an edit action that
 * opens the edit screen for a result, and a successful result reloads the details. A not-logged-in
 * status from the load ends the chat session and returns to login.
 */
package brush.luck.com.brush.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.DialogBaseAdapter;
import brush.luck.com.brush.adapter.HorizontalListViewAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.customview.MyGridView;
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
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * sp, edit, mContext, ac_mHandler, SHOW_DIALOG, CLOSE_DIALOG and startAct are inherited from
 * BaseActivity; the follow, chat and sign-up buttons check the saved authToken and open the login
 * screen when it is empty.
 */
public class ActivitysDetails extends BaseActivity implements View.OnClickListener {
    private ImageView riv_avatar, iv_path;
    private TextView tv_address, tv_time, tv_phone, tv_notice, tv_content, tv_title, tv_update,
            tv_end_time, tv_member, tv_person;
    private LinearLayout ll_back, ll_report;
    private RelativeLayout rl_ac_address, rl_more, rl_phone, rl_re;
    private Button btn_zx, btn_gz, btn_bm;
    private MyGridView mGridView;
    private HorizontalListViewAdapter viewAdapter;
    /**
     * Member rows from the last load; the grid click handler indexes into this same field, so it
     * has to be reassigned together with the adapter's list.
     */
    private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * aid is the event id sent with every request here; uid, uname and phone belong to the
     * organizer and are filled by the load for the organizer row, chat and dialing; longitude and
     * latitude are set by the load and read by the address row.
     */
    private String aid = "", phone, uid, uname, longitude, latitude;
    private ListView iv_lv;
    private ImageAdapter adapter;
    /**
     * Image paths shown in the list under the details; replaced as a whole on each load and handed
     * to the photo viewer on tap.
     */
    private List<String> images = new ArrayList<String>();
    /**
     * Labels for the report dialog; the last entry opens a free-text dialog instead of being sent
     * as the reason, so it must stay last.
     */
    private String[] reportSns = {"色情低俗", "广告骚扰", "谣言", "政治敏感", "威胁恐吓", "其他"};
    /**
     * reason keeps the last preset reason sent; toUid is the event owner's id from the intent,
     * compared with the logged-in id to choose edit mode.
     */
    private String reason = "", toUid = "";
    /**
     * Full data map of the last successful load, passed to the edit screen.
     */
    private HashMap<String, Object> item = new HashMap<>();
    /**
     * Only used to delay the keyboard request in the free-text report dialog.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitys_details);

        // Both extras come from the caller; a null aid would be sent as-is in every request.
        aid = getIntent().getStringExtra("aid");
        toUid = getIntent().getStringExtra("uid");
        String loginUid = sp.getString("uid", "");
        mGridView = (MyGridView) findViewById(R.id.mGridView);
        tv_update = (TextView) findViewById(R.id.tv_update);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_report = (LinearLayout) findViewById(R.id.ll_report);
        btn_gz = (Button) findViewById(R.id.btn_gz);
        iv_lv = (ListView) findViewById(R.id.iv_lv);
        btn_zx = (Button) findViewById(R.id.btn_zx);
        btn_bm = (Button) findViewById(R.id.btn_bm);
        rl_ac_address = (RelativeLayout) findViewById(R.id.rl_ac_address);
        rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
        rl_more = (RelativeLayout) findViewById(R.id.rl_more);
        rl_re = (RelativeLayout) findViewById(R.id.rl_re);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_path = (ImageView) findViewById(R.id.iv_path);
        tv_member = (TextView) findViewById(R.id.tv_member);
        riv_avatar = (ImageView) findViewById(R.id.riv_avatar);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_end_time = (TextView) findViewById(R.id.tv_end_time);
        tv_person = (TextView) findViewById(R.id.tv_person);
        tv_notice = (TextView) findViewById(R.id.tv_notice);
        ll_back.setOnClickListener(this);
        btn_gz.setOnClickListener(this);
        btn_zx.setOnClickListener(this);
        btn_bm.setOnClickListener(this);
        rl_more.setOnClickListener(this);
        ll_report.setOnClickListener(this);
        rl_ac_address.setOnClickListener(this);
        rl_phone.setOnClickListener(this);


        // The owner gets the edit label; the ll_report click handler branches on this text, so
        // changing either label string changes which flow runs.
        if (!Tools.isNull(loginUid) && loginUid.equals(toUid)) {
            tv_update.setText("编辑");
        }

        // Cover is full screen width at 16:9, e.g. width 1080 gives 1080*9/16 = 9720/16 = 607
        // after integer division.
        int height = MyApplication.screenWidth * 9 / 16;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MyApplication.screenWidth, height);
        iv_path.setLayoutParams(lp);

        // The request starts before the two adapters below are created, and its response handler
        // uses both, so it relies on the reply arriving after onCreate has finished.
        activity_info();
        viewAdapter = new HorizontalListViewAdapter(mContext, list);
        mGridView.setAdapter(viewAdapter);

        iv_lv.setFocusable(false);
        mGridView.setFocusable(false);
        adapter = new ImageAdapter(images);
        iv_lv.setAdapter(adapter);
        // Opens the photo viewer at the tapped index together with the whole current path list, so
        // it can page through every image.
        iv_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putInt("Id", position);
                bundle.putSerializable("imgs", (Serializable) images);
                startAct(PhotoActivity.class, bundle);
            }
        });
        // Opens the organizer's homepage with the uid, uname and phone saved by the last load.
        rl_re.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("nickname", uname);
                bundle.putString("uid", uid);
                bundle.putString("mobile", phone);
                intent.setClass(mContext, ToHomepageActivity.class);
                intent.putExtras(bundle);
                ActivitysDetails.this.startActivity(intent);
            }
        });
        // Reads the tapped row from the list field, which the load sets to the same list given to
        // viewAdapter, so positions line up.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> map = list.get(position);
                String uid = Tools.formatString(map.get("uid"));
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("nickname", Tools.formatString(map.get("name")));
                bundle.putString("uid", uid);
                bundle.putString("mobile", Tools.formatString(map.get("phone")));
                intent.setClass(mContext, ToHomepageActivity.class);
                intent.putExtras(bundle);
                ActivitysDetails.this.startActivity(intent);
            }
        });


    }

    /**
     * Loads the event by aid and redraws every part of the screen from the response; it runs on
     * create, after a successful sign-up and after a successful edit, so the same views are
     * refilled each time.
     */
    private void activity_info() {
        // The loading indicator is shown here and closed first thing in both callbacks; any new
        // path through the callbacks must also close it.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                        // Only the success status fills the screen; noLogin ends the session and
                        // any other status shows the server's message as a toast.
                        if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                            // Kept in a field so the edit screen can be given the full map.
                            item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                            String cover = Tools.formatString(item.get("cover"));
                            uid = Tools.formatString(item.get("uid"));
                            String title = Tools.formatString(item.get("title"));
                            String city_cn = Tools.formatString(item.get("city_cn"));
                            String address = Tools.formatString(item.get("address"));
                            String open_time = Tools.formatString(item.get("open_time"));
                            String end_time = Tools.formatString(item.get("end_time"));
                            String deadline = Tools.formatString(item.get("deadline"));
                            phone = Tools.formatString(item.get("phone"));
                            String content = Tools.formatString(item.get("content"));
                            String join_num = Tools.formatString(item.get("join_num"));
                            uname = Tools.formatString(item.get("uname"));
                            String uavatar = Tools.formatString(item.get("uavatar"));
                            String notice = Tools.formatString(item.get("notice"));
                            int is_attention = Tools.formatInt(item.get("is_attention"));
                            int is_member = Tools.formatInt(item.get("is_member"));
                            String imgs = Tools.formatString(item.get("imgs"));
                            // Status 0 enables sign-up, 1 and 2 disable it with a gray background
                            // and a state label; any other value leaves the button as it was.
                            int ac_status = Tools.formatInt(item.get("status"));
                            switch (ac_status) {
                                case 0:
                                    btn_bm.setEnabled(true);
                                    break;
                                case 1:
                                    btn_bm.setText("进行中");
                                    btn_bm.setEnabled(false);
                                    btn_bm.setBackgroundColor(getResources().getColor(R.color.gray_6c));
                                    break;
                                case 2:
                                    btn_bm.setText("已结束");
                                    btn_bm.setEnabled(false);
                                    btn_bm.setBackgroundColor(getResources().getColor(R.color.gray_6c));
                                    break;
                            }
                            // The emptiness check uses the string form, while the value stored is
                            // the parsed object itself, cast to a list of paths.
                            if (!Tools.isNull(imgs)) {
                                images = (List<String>) item.get("imgs");
                            } else {
                                images = new ArrayList<String>();
                            }
                            // The adapter holds its own reference, so it is pointed at the new
                            // list before notifying; notifying alone would redraw the old one.
                            adapter.setImgs(images);
                            adapter.notifyDataSetChanged();
                            // is_attention 1 means the viewer already follows, so the button
                            // offers to unfollow; other values leave the current text.
                            switch (is_attention) {
                                case 0:
                                    btn_gz.setText("+关注");
                                    break;
                                case 1:
                                    btn_gz.setText("取消关注");
                                    break;
                            }
                            // Runs after the status switch, so a viewer who has signed up sees the
                            // signed-up label even when the event is in progress or ended.
                            if (is_member == 1) {
                                btn_bm.setText("报名成功");
                                btn_bm.setEnabled(false);
                                btn_bm.setBackgroundColor(getResources().getColor(R.color.gray_6c));
                            }
                            // Assigned to the field before the adapter so the grid click handler
                            // reads the same rows that are shown.
                            list = (List<HashMap<String, Object>>) item.get("members");
                            viewAdapter.setList(list);
                            viewAdapter.notifyDataSetChanged();

                            // Kept as strings and parsed only when the address row is tapped.
                            longitude = Tools.formatString(item.get("lng"));
                            latitude = Tools.formatString(item.get("lat"));

                            if (!Tools.isNull(cover)) {
                                // Stored paths are joined to IMG_ROOT; with no cover a local
                                // default image is used instead.
                                ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + cover, iv_path, MyApplication.getInstance().getOptions(R.mipmap.back_16b9));
                            } else {
                                iv_path.setImageResource(R.mipmap.home_defa);
                            }
                            if (!Tools.isNull(title)) {
                                tv_title.setText(title);
                            } else {
                                tv_title.setText("活动标题不详");
                            }
                            if (!Tools.isNull(address)) {
                                // City and street are joined by a space; only the street is
                                // checked, so a missing street shows the unknown label even when a
                                // city exists.
                                tv_address.setText(city_cn + " " + address);
                            } else {
                                tv_address.setText("不详");
                            }
                            if (!Tools.isNull(open_time)) {
                                // Start and end both go through SubTime3 and are shown as a range;
                                // only the start is checked for emptiness.
                                tv_time.setText(Tools.SubTime3(open_time) + " - " + Tools.SubTime3(end_time));
                            } else {
                                tv_time.setText("不详");
                            }

                            if (!Tools.isNull(deadline)) {
                                // With no deadline the line is blanked rather than given the
                                // unknown label.
                                tv_end_time.setText("报名截止时间：" + Tools.SubTime3(deadline));
                            } else {
                                tv_end_time.setText("");
                            }
                            if (!Tools.isNull(phone)) {
                                tv_phone.setText(phone);
                            } else {
                                tv_phone.setText("不详");
                            }
                            if (!Tools.isNull(content)) {
                                tv_content.setText(content);
                            } else {
                                tv_content.setText("不详");
                            }
                            // A missing count shows zero people rather than the unknown label.
                            if (!Tools.isNull(join_num)) {
                                tv_member.setText(join_num + "人");
                            } else {
                                tv_member.setText("0人");
                            }

                            if (!Tools.isNull(uname)) {
                                tv_person.setText(uname);
                            } else {
                                tv_person.setText("不详");
                            }
                            if (!Tools.isNull(uavatar)) {
                                ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + uavatar, riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
                            } else {
                                riv_avatar.setImageResource(R.mipmap.home_defa);
                            }
                            if (!Tools.isNull(notice)) {
                                tv_notice.setText(notice);
                            } else {
                                tv_notice.setText("无活动须知");
                            }
                        } else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                            // The server reports the saved session as no longer valid, so the chat
                            // session is ended and the user is sent back to login.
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
                }
        );
        // Signing shared by every request here: time is the first ten digits of currentTimeMillis,
        // e.g. 1234567890123 gives 1234567890, and token is the MD5 of that string followed by
        // KEY; both are sent.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // Sent even when empty, so the detail load runs with or without a logged-in user.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("aid", aid);
        controller.getData(HttpUtil.info, params);
    }

    /**
     * Ends the chat SDK session; on success opens login, clears the saved preferences through edit
     * and closes this screen, on error only shows a toast and stays here.
     */
    private void Hxlogout() {
        EMChatManager.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                // Navigation and preference clearing are posted to the main thread with
                // runOnUiThread rather than run on whatever thread the SDK callback uses.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivitysDetails.this.startAct(LoginActivity.class);
                        edit.clear();
                        edit.commit();
                        ActivitysDetails.this.finish();
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        T.showToast(mContext, "unbind devicetokens failed");
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Read on every click, so a login done on another screen takes effect without reopening
        // this one.
        String authtoken = sp.getString("authToken", "");
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.btn_gz:
                if (!Tools.isNull(authtoken)) {
                    attention();
                } else {
                    startAct(LoginActivity.class);
                }
                break;
            case R.id.btn_zx:
                if (!Tools.isNull(authtoken)) {
                    Bundle bundle = new Bundle();
                    // The chat target comes from the displayed phone and organizer texts, not from
                    // the fields, so it is whatever those rows currently show.
                    bundle.putString("userId", tv_phone.getText().toString().trim());
                    bundle.putString("nickname", tv_person.getText().toString().trim());
                    startAct(ChatActivity.class, bundle);
                } else {
                    startAct(LoginActivity.class);
                }
                break;
            case R.id.btn_bm:
                if (!Tools.isNull(authtoken)) {
                    showBaseDialog();
                } else {
                    startAct(LoginActivity.class);
                }
                break;
            case R.id.rl_phone:
                // The organizer phone from the last load; an empty one shows a no-contact notice
                // instead of the call dialog.
                String phone = this.phone;
                if (!Tools.isNull(phone)) {
                    showDialog(phone);
                } else {
                    SimpleHUD.showInfoMessage(mContext, "暂无联系方式！");
                }
                break;
            case R.id.rl_more:
                Bundle bundle = new Bundle();
                bundle.putString("aid", aid);
                startAct(ActivitysMember.class, bundle);
                break;
            case R.id.rl_ac_address:
                // Without both coordinates the tap does nothing.
                if (Tools.isNull(latitude) || Tools.isNull(longitude)) {
                    break;
                }
                bundle = new Bundle();
                // Coordinates are stored as strings from the response and parsed to doubles only
                // here.
                bundle.putDouble("latitude", Double.parseDouble(latitude));
                bundle.putDouble("longitude", Double.parseDouble(longitude));
                bundle.putString("address", "");
                bundle.putInt("flag", 1);
                startAct(BaiduMapActivity.class, bundle);
                break;
            case R.id.ll_report:
                // The label picks the mode: for the report label, a user with a saved uid gets the
                // reason picker and others go to login; otherwise the edit screen opens with type
                // 1, the aid and the full item map, and its RESULT_OK on request 1 reloads this
                // screen.
                if (tv_update.getText().toString().trim().equals("举报")) {
                    if (!Tools.isNull(sp.getString("uid", ""))) {
                        showBaseDialog(reportSns, aid);
                    } else {
                        startAct(LoginActivity.class);
                    }
                } else {
                    bundle = new Bundle();
                    Intent intent = new Intent();
                    bundle.putString("aid", aid);
                    bundle.putInt("type", 1);
                    bundle.putSerializable("map", item);
                    intent.setClass(mContext, CreateActivitys.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }
                break;
        }
    }

    /**
     * Toggles follow state on the server; the label only changes when the returned message is
     * exactly one of the two expected texts, otherwise a successful reply leaves the button as it
     * was.
     */
    private void attention() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                            String msg = Tools.formatString(data.get(HttpUtil.MSG));
                            if (!Tools.isNull(msg) && msg.equals("关注成功")) {
                                SimpleHUD.showInfoMessage(mContext, msg);
                                btn_gz.setText("取消关注");
                            } else if (!Tools.isNull(msg) && msg.equals("取消成功")) {
                                SimpleHUD.showInfoMessage(mContext, msg);
                                btn_gz.setText("+关注");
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
                }
        );
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("aid", aid);
        controller.getData(HttpUtil.activity_attention, params);
    }

    /**
     * Asks before dialing; the negative button only closes the dialog and the positive one calls
     * the given number.
     */
    private void showDialog(final String phone) {
        new CustomAlertDialog(mContext).builder()
                .setTitle("温馨提示")
                .setMsg("是否拨打" + phone)
                .setCancelable(true)
                .setNegativeButton("稍后", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tools.callPhone(phone, mContext);
                    }
                }).show();
    }

    /**
     * Sign-up form prefilled with the saved mobile and nickname; the request is sent and the
     * dialog closed only when both trimmed fields are non-empty, otherwise a notice is shown and
     * the form stays open.
     */
    private void showBaseDialog() {
        // Width is three quarters of the screen, e.g. 1080 gives 810; height fits the content.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT,
                R.layout.wind_bm_dialog_xml, R.style.Theme_dialog);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);
        final EditText et_phone = (EditText) dialog.findViewById(R.id.et_phone);
        String mobile = sp.getString("mobile", "");
        String nickname = sp.getString("nickname", "");
        if (!Tools.isNull(mobile)) {
            et_phone.setText(mobile);
        }
        if (!Tools.isNull(nickname)) {
            et_name.setText(nickname);
        }
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et_name.getText().toString().trim();
                String phone = et_phone.getText().toString().trim();
                if (Tools.isNull(name)) {
                    SimpleHUD.showInfoMessage(mContext, "请输入姓名");
                } else if (Tools.isNull(phone)) {
                    SimpleHUD.showInfoMessage(mContext, "请输入联系方式");
                } else {
                    activity_sign(name, phone);
                    dialog.dismiss();
                }

            }
        });
        dialog.show();
    }

    /**
     * Sends the entered name and phone for this aid; on success the button is locked at once and
     * the details are reloaded so the member grid and count include the new entry.
     */
    private void activity_sign(String name, String phone) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                            btn_bm.setText("报名成功");
                            btn_bm.setEnabled(false);
                            btn_bm.setBackgroundColor(getResources().getColor(R.color.gray_8d));
                            activity_info();
                        } else {
                            T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        T.showToast(mContext, "网络错误");
                    }
                }
        );
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("aid", aid);
        params.put("name", name);
        params.put("phone", phone);
        controller.getData(HttpUtil.activity_sign, params);
    }

    /**
     * Tapping a preset reason reports it directly and tapping the last entry opens the free-text
     * dialog; the picker closes after either choice or on cancel, and its height is half the
     * screen.
     */
    private void showBaseDialog(final String[] list, final String cid) {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 2,
                R.layout.dialog_base, R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        ListView lv = (ListView) dialog.findViewById(R.id.lv);
        title.setText("举报");
        DialogBaseAdapter adapter = new DialogBaseAdapter(mContext, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last index, e.g. 5 for the six labels in reportSns, opens free text.
                if (position == list.length - 1) {
                    showMoreDialog(view);
                } else {
                    reason = list[position];
                    activity_report(reason);
                }
                dialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the reason, preset or typed, for this aid; success only shows a message and nothing on
     * screen changes.
     */
    private void activity_report(String reason) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                            SimpleHUD.showSuccessMessage(mContext, "举报成功，我们会在24小时内处理。");
                        } else {
                            T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        T.showToast(mContext, "网络错误");
                    }
                }
        );
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("aid", aid);
        params.put("reason", reason);
        controller.getData(HttpUtil.activity_report, params);

    }

    /**
     * Free-text report: the trimmed text is sent as the reason; empty input sends nothing but
     * still closes the dialog.
     */
    private void showMoreDialog(View textEntryView) {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT,
                R.layout.wind_more_dialog_xml, R.style.Theme_dialog);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested from the show callback and posted 50 ms later through
                // handler, so the request is made only after the dialog has been shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(et_name, 1);
                    }
                }, 50);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et_name.getText().toString().trim();
                if (!Tools.isNull(name)) {
                    activity_report(name);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1, the edit screen, returning RESULT_OK reloads the details; a cancelled
        // edit leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        activity_info();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Adapter over image paths; setImgs only swaps the reference, so callers must call
     * notifyDataSetChanged afterwards, as the load does.
     */
    private class ImageAdapter extends BaseAdapter {

        private List<String> imgs;

        public ImageAdapter(List<String> imgs) {
            this.imgs = imgs;
        }

        public void setImgs(List<String> imgs) {
            this.imgs = imgs;
        }

        @Override
        public int getCount() {
            // imgs must not be null; the load gives it an empty list when the response has no
            // images.
            return imgs.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the path; code here reads paths from images directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new row is inflated and its ImageView cached in a Holder tag only when there is no
            // recycled view to reuse.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ac_images, null);
                holder.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Each image is full width at 16:9, sized like the cover.
            int height = MyApplication.screenWidth * 9 / 16;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MyApplication.screenWidth, height);
            holder.iv_bg.setLayoutParams(lp);
            String s = imgs.get(position);
            // An empty path shows the placeholder resource instead of starting a load.
            if (!Tools.isNull(s)) {
                ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + s, holder.iv_bg, MyApplication.getInstance().getOptions(R.mipmap.back_16b9));
            } else {
                holder.iv_bg.setImageResource(R.mipmap.back_16b9);
            }
            return convertView;
        }

        class Holder {
            ImageView iv_bg;
        }
    }
}
