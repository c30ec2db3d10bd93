/*
 * Registers an account from a phone number, an SMS code and a password typed twice, after checking
 * them on the device. One signed request asks the server to send a code and another creates the
 * account. Each request carries the same time, token and authToken fields, where the token is an
 * MD5 of the seconds string followed by a key constant. A successful code request starts a Timer
 * whose task runs off the main thread and posts each tick to mHandler. The handler greys out the
 * send button with the seconds left and enables it again when the count reaches zero.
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
import brush.luck.com.brush.customview.ShowProgressDialog;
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
 * Handles clicks on the back row and both buttons itself. It shares count, tm and tk between the
 * timer thread and mHandler.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_back;
    private EditText et_tel, et_code, et_psw, et_psw_again;
    private Button btn_sendCode, btn_register;
    private ShowProgressDialog dialog;
    /**
     * Seconds left in the resend countdown. The timer task decrements it before each display, so
     * the first tick shows 59, and the task sets it back to 60 when it reaches 0.
     */
    private int count = 60;
    /**
     * The running countdown timer, or null before the first code request. Both startCount and
     * onDestroy cancel it.
     */
    private Timer tm;
    /**
     * The task scheduled on tm. mHandler cancels it in the finish case, so a task must have been
     * created before message 11 can arrive.
     */
    private TimerTask tk;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    private void initViews() {
        // Only register uses this dialog. sendCode shows progress through the base activity's
        // SHOW_DIALOG and CLOSE_DIALOG messages.
        dialog = new ShowProgressDialog(mContext, R.style.progress_dialog, "正在注册,请稍候！");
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back://返回按钮
                finish();
                break;
            case R.id.btn_sendCode://发送验证码
                String tel = et_tel.getText().toString();
                // An empty field and a malformed number get different toasts, and only a number
                // that passes Tools.isMobileNO reaches the network.
                if (tel.equals("")) {
                    T.showToast(mContext, "手机号码还没填写哦");
                } else {
                    if (!Tools.isMobileNO(tel)) {
                        T.showToast(mContext, "请填写正确的手机号码");
                    } else {
                        sendCode(tel);
                    }
                }
                break;
            case R.id.btn_register://注册
                String code = Tools.getText(et_code);
                String mobile = Tools.getText(et_tel);
                String psw = Tools.getText(et_psw);
                String psw2 = Tools.getText(et_psw_again);
                // Checks run in order: all four fields filled, valid mobile number, password
                // length, then both passwords equal. Only the first failure is reported.
                if (!mobile.equals("") && !code.equals("") && !psw.equals("") && !psw2.equals("")) {
                    if (!Tools.isMobileNO(mobile)) {
                        T.showToast(mContext, "请填写正确的手机号码");
                    } else {
                        // The minimum length is 6, so "12345" is rejected and "123456" passes on
                        // to the match check.
                        if (psw.length() < 6) {
                            T.showToast(mContext, "密码不得少于6位");
                        } else {
                            if (!psw.equals(psw2)) {
                                T.showToast(mContext, "两次密码输入不一致");
                            } else {
                                //发送注册请求
                                register(mobile, psw, code);
                            }
                        }
                    }
                } else {
                    T.showToast(mContext, "请把信息填写完整");
                }

                break;
        }
    }

    /**
     * 发送验证码
     *
     * @param tel
     */
    private void sendCode(String tel) {
        // SHOW_DIALOG goes out before the request, and both callbacks send CLOSE_DIALOG, so the two
        // always come in pairs.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        // The callbacks report through toasts. Only a status equal to HttpUtil.SUCCEED starts the
        // countdown, and any other status shows the server's message.
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    T.showToast(mContext, "验证码发送成功");
                    //开启计时线程
                    startCount();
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

        // currentTimeMillis has 13 digits, so keeping the first 10 gives whole seconds, the unit
        // this time field is sent in.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The token is the MD5 of the seconds string with HttpUtil.KEY appended. Time and token
        // are therefore computed together from the same instant.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("mobile", tel);
        params.put("type", "1");
        controller.getData(HttpUtil.sendmsg, params);
    }

    /**
     * 发送注册请求
     *
     * @param username
     * @param password
     * @param code
     */
    private void register(String username, String password, String code) {
        // The dialog is shown before the request is built, and both callbacks dismiss it, so it is
        // closed on success and on failure alike.
        dialog.show();
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                dialog.dismiss();
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    T.showToast(mContext, "注册成功");
                    // Only a successful registration closes the screen. A server error keeps the
                    // filled-in form for another try.
                    finish();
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

        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("mobile", username);
        params.put("password", password);
        params.put("code", code);
        controller.getData(HttpUtil.register, params);
    }

    /**
     * Created as a field on the main thread, so its messages run there. This lets the timer thread
     * change the button safely only by posting to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 carries the seconds left, so the label reads for example "59秒" on the first
                // tick.
                case 0: {//计时进行时
                    btn_sendCode.setEnabled(false);
                    btn_sendCode.setBackgroundResource(R.drawable.shape_round_button_gray);
                    btn_sendCode.setText(msg.arg1 + "秒");
                    break;
                }
                case 11: {//计时完毕时
                    btn_sendCode.setEnabled(true);
                    btn_sendCode.setBackgroundResource(R.drawable.shape_round_button_red);
                    btn_sendCode.setText("发送验证码");
                    // Cancelling the task and its timer stops further ticks and ends the timer's
                    // thread. count has already been put back to 60 by the task.
                    tk.cancel();
                    tm.cancel();
                    break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling the timer drops its scheduled task, so no tick posts to mHandler after the
        // activity is gone. tm is null if no code was ever sent.
        if (tm != null) {
            tm.cancel();
        }
        super.onDestroy();
    }

    /**
     * 倒计时
     */
    private void startCount() {
        // A second code sent before the first answer replaces the countdown that answer started.
        if (tm != null) {
            tm.cancel();
        }
        tm = new Timer();
        tk = new TimerTask() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage();
                // Runs on the Timer's thread and only sends messages, never touching views
                // directly.
                count--;
                // With count at 60: ticks 1 through 59 show 59 down to 1. Tick 60 brings count to
                // 0, which takes the else branch.
                if (count > 0) {
                    msg.arg1 = count;
                    msg.what = 0;
                    msg.obj = count;
                    mHandler.sendMessage(msg);
                } else {
                    // Message 11 makes mHandler re-enable the button and cancel the task and the
                    // timer.
                    mHandler.sendEmptyMessage(11);
                    count = 60;
                }
            }
        };
        // A delay of 0 makes the first tick fire at once, and later ticks follow every 1000 ms.
        tm.schedule(tk, 0, 1000);
    }

}
