/*
 * Loads one match by mid, fills the detail views from the reply, and sets up the sign button from
 * the match status and the user's membership state. The loaded map is kept in match, so the button
 * ignores taps until the first successful load. Depending on that state a tap opens login, the
 * edit screen (request 2) or the sign-up screen (request 1), and any RESULT_OK from them reloads
 * the match so the button reflects the new state.
 */
package brush.luck.com.brush.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.nostra13.universalimageloader.core.ImageLoader;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 赛事详情（match）：未报名且未开始时报名（SignUpActivity），已报名时查看/修改报名（EditEventActivity）
 */
public class EventDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Labels for status 0 to 2; show clamps other values into this range.
     */
    private static final String[] STATUS = {"未开始", "进行中", "已结束"};
    /**
     * Labels for is_member 0 to 3; other values mean not signed up.
     */
    private static final String[] MEMBER = {"审核中", "待支付", "报名成功", "未通过"};
    private String mid;
    /**
     * Null until the first successful load, and replaced on each reload.
     */
    private HashMap<String, Object> match;
    private TextView tv_title, tv_name, tv_status, tv_time, tv_deadline, tv_address, tv_fee, tv_phone, tv_projects, tv_content;
    private ImageView iv_cover;
    private Button btn_sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        mid = getIntent().getStringExtra("mid");
        findViewById(R.id.ll_back).setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_deadline = (TextView) findViewById(R.id.tv_deadline);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_fee = (TextView) findViewById(R.id.tv_fee);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_projects = (TextView) findViewById(R.id.tv_projects);
        tv_content = (TextView) findViewById(R.id.tv_content);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
        btn_sign = (Button) findViewById(R.id.btn_sign);
        btn_sign.setOnClickListener(this);
        // The passed title shows while loading, then show replaces it with the server's title.
        tv_title.setText(Tools.formatString(getIntent().getStringExtra("title")));
        match();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.btn_sign:
                if (match == null) {
                    break;
                }
                // Login is checked before membership, so a signed-out user goes to login whatever
                // the membership value.
                if (Tools.isNull(sp.getString("uid", ""))) {
                    startAct(LoginActivity.class);
                } else if (Tools.formatInt(match.get("is_member")) >= 0) {
                    Intent intent = new Intent(mContext, EditEventActivity.class);
                    intent.putExtra("mid", mid);
                    startActivityForResult(intent, 2);
                } else {
                    Intent intent = new Intent(mContext, SignUpActivity.class);
                    intent.putExtra("mid", mid);
                    intent.putExtra("fee", Tools.formatString(match.get("fee")));
                    // Copied into an ArrayList so it travels as a Serializable extra.
                    intent.putExtra("project", new ArrayList<Object>((List<?>) match.get("projects")));
                    startActivityForResult(intent, 1);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are not told apart: either screen returning OK triggers a reload.
        if (resultCode == RESULT_OK) {
            match();
        }
    }

    /**
     * Called only with a successful reply's data; projects must be a list whose entries hold
     * project_name, fee and an ages list.
     */
    private void show(HashMap<String, Object> m) {
        match = m;
        String title = Tools.formatString(m.get("title"));
        tv_title.setText(title);
        tv_name.setText(title);
        int status = Tools.formatInt(m.get("status"));
        // Clamped, so status -1 shows 未开始 and 5 shows 已结束.
        tv_status.setText(STATUS[Math.max(0, Math.min(2, status))]);
        tv_time.setText("比赛时间：" + Tools.SubTime3(Tools.formatString(m.get("open_time"))) + " 至 " + Tools.SubTime3(Tools.formatString(m.get("end_time"))));
        tv_deadline.setText("报名截止：" + Tools.SubTime3(Tools.formatString(m.get("deadline"))));
        tv_address.setText("地点：" + Tools.formatString(m.get("city")) + " " + Tools.formatString(m.get("address")));
        tv_fee.setText("报名费：¥" + Tools.formatString(m.get("fee")));
        tv_phone.setText("咨询电话：" + Tools.formatString(m.get("phone")));
        tv_content.setText(Tools.formatString(m.get("content")));
        StringBuilder sb = new StringBuilder("比赛项目：");
        // Each project adds a line; e.g. name 5km, fee 50 and ages A and B give 5km  ¥50  A、B.
        for (Object o : (List<?>) m.get("projects")) {
            HashMap<String, Object> p = (HashMap<String, Object>) o;
            sb.append("\n").append(Tools.formatString(p.get("project_name"))).append("  ¥").append(Tools.formatString(p.get("fee")))
                    .append("  ").append(TextUtils.join("、", (List<?>) p.get("ages")));
        }
        tv_projects.setText(sb.toString());
        String cover = Tools.formatString(m.get("cover"));
        if (!Tools.isNull(cover)) {
            // The cover URL joins base_url and cover with a slash.
            ImageLoader.getInstance().displayImage(Tools.formatString(m.get("base_url")) + "/" + cover, iv_cover,
                    MyApplication.getInstance().getOptions(R.mipmap.back_16b9));
        }
        int member = Tools.formatInt(m.get("is_member"));
        // A recognised membership always enables the button and shows its state, e.g. 1 adds 待支付;
        // otherwise only a not-started match allows sign-up.
        if (member >= 0 && member < MEMBER.length) {
            btn_sign.setEnabled(true);
            btn_sign.setText(getString(R.string.my_sign) + "（" + MEMBER[member] + "）");
        } else {
            btn_sign.setEnabled(status == 0);
            btn_sign.setText(status == 0 ? R.string.sign_up : R.string.sign_closed);
        }
    }

    /** 赛事详情 */
    private void match() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(status.getContentAsString());
                // On any other status match keeps its previous value, so a failed first load
                // leaves the button inert.
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    show((HashMap<String, Object>) map.get(HttpUtil.DATA));
                } else {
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
        // Seconds string as in the other requests: the first ten digits of the millisecond clock,
        // hashed with the key as the token.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("mid", mid);
        controller.getData(HttpUtil.match, params);
    }
}
