/*
 * Resets a forgotten password: the user enters a phone number, requests a verification code, then
 * submits that code with a new password typed twice. sendCode posts the number with type "2"; once
 * the server reports success, startCount runs a Timer that ticks every second on a background
 * thread. Each tick goes to mHandler, which updates the send button on the UI thread until the
 * countdown ends and re-enables it. forget_password posts mobile, password and code and closes the
 * screen on success.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import brush.luck.com.brush.R;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码界面
 */
public class ForgetPSWActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_back;
    private EditText et_tel, et_code, et_psw, et_psw_again;
    private Button btn_sendCode, btn_register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_psw);
        initViews();
    }

    private void initViews() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        et_tel = (EditText) findViewById(R.id.et_tel);
        et_code = (EditText) findViewById(R.id.et_code);
        et_psw = (EditText) findViewById(R.id.et_psw);
        et_psw_again = (EditText) findViewById(R.id.et_psw_again);
        btn_sendCode = (Button) findViewById(R.id.btn_sendCode);
        btn_register = (Button) findViewById(R.id.btn_register);

        btn_sendCode.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        ll_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // Checks run in order and the first failure shows a toast and stops: all four
                // fields filled, a valid phone number, then both passwords equal.
                String code = Tools.getText(et_code);
                String mobile = Tools.getText(et_tel);
                String psw = Tools.getText(et_psw);
                String psw2 = Tools.getText(et_psw_again);
                if (mobile.equals("") || code.equals("") || psw.equals("") || psw2.equals("")) {
                    T.showToast(mContext, "请把信息填写完整");
                    return;
                }
                if (!Tools.validatePhone(mobile)) {
                    T.showToast(mContext, "请填写正确的手机号码");
                    return;
                }
                if (!psw.equals(psw2)){
                    T.showToast(mContext, "两次密码输入不一致");
                    return;
                }
                forget_password(mobile,code,psw);
                break;
            case R.id.btn_sendCode:
                // The number is read straight from the field and must be non-empty and pass
                // Tools.validatePhone before any request is sent.
                String tel = et_tel.getText().toString();
                if (tel.equals("")) {
                    T.showToast(mContext, "手机号码还没填写哦");
                    return;
                }
                if (!Tools.validatePhone(tel)) {
                    T.showToast(mContext, "请填写正确的手机号码");
                    return;
                }
                sendCode(tel);
                break;
            case R.id.ll_back:
                finish();
                break;
        }
    }

    /**
     * 重置密码
     */
    private void forget_password(String mobile,String code,String psw) {
        // SHOW_DIALOG before the request, CLOSE_DIALOG in both callbacks; keep them paired.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> dataMap = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(dataMap.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                            T.showToast(mContext, "密码修改成功！");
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
        // Same token scheme as the other requests: MD5 of the ten-digit seconds string followed by
        // HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0,
                10);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("mobile", mobile);
        params.put("password", psw);
        params.put("code", code);


        controller.getData(HttpUtil.forget_password, params);
    }

    /**
     * 获取验证码
     */
    private void sendCode(String tel) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> dataMap = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(dataMap.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                            T.showToast(mContext, "验证码发送成功！");
                            // The countdown starts only after a successful status, so a rejected
                            // or failed request leaves the send button enabled for another try.
                            startCount();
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
        String time = String.valueOf(System.currentTimeMillis()).substring(0,
                10);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("mobile", tel);
        params.put("type", "2");//找回密码

        controller.getData(HttpUtil.sendmsg, params);
    }

    private Timer timer;
    private TimerTask task;
    /**
     * count is changed only on the timer thread and reaches the UI through msg.arg1. It returns to
     * 60 only when a countdown reaches zero, so a restarted countdown continues from its current
     * value.
     */
    private int count = 60;
    /**
     * Built with the activity on the main thread, so handleMessage runs there and may touch the
     * button; what 0 is a tick and 11 is the end of the countdown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    btn_sendCode.setEnabled(false);
                    btn_sendCode.setBackgroundResource(R.drawable.shape_round_button_gray);
                    // arg1 holds the seconds left, so the first tick shows "59秒".
                    btn_sendCode.setText(msg.arg1 + "秒");
                    break;
                case 11:
                    btn_sendCode.setEnabled(true);
                    btn_sendCode.setBackgroundResource(R.drawable.shape_round_button_red);
                    btn_sendCode.setText("发送验证码");
                    // Cancelling the task and its timer stops further ticks and ends the timer's
                    // thread; count has already been reset by the task.
                    task.cancel();
                    timer.cancel();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops ticks from reaching a closed screen; timer is still null if no code was ever sent.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void startCount() {
        // A second code sent before the first answer replaces the countdown that answer started.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // Run k leaves count at 60 - k: runs 1 to 59 show 59 down to 1, and run 60 brings
                // it to 0, posts message 11 and resets it to 60, about 59 seconds after the first
                // tick.
                Message msg = mHandler.obtainMessage();
                count--;
                if (count > 0) {
                    msg.arg1 = count;
                    msg.what = 0;
                    msg.obj = count;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(11);
                    count = 60;
                }

            }

        };
        // The first run has no delay and later runs follow every 1000 ms.
        timer.schedule(task, 0, 1000);
    }
}
