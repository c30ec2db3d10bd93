/*
 * Signs a user in with mobile number and password in two stages, first against the app server and
 * then the chat SDK, and syncs messages before the screen closes. login posts the credentials; on
 * a success status it calls HXlogin, whose success callback loads groups and conversations, seeds
 * three built-in contacts, saves the server's profile fields and authToken to SharedPreferences,
 * then calls getMsgWeek. getMsgWeek sends the locally stored message ids through sync_message,
 * which stores any returned messages and finishes the activity on every outcome. The shared
 * progress dialog opens in login and is dismissed at the step that ends the flow.
 */
package brush.luck.com.brush.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import brush.luck.com.brush.R;
import brush.luck.com.brush.customview.ShowProgressDialog;
import brush.luck.com.brush.db.MessageDB;
import brush.luck.com.brush.db.UserDao;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.huanxin.DemoHXSDKHelper;
import brush.luck.com.brush.huanxin.HXSDKHelper;
import brush.luck.com.brush.huanxin.User;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.model.Message;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.CommonUtils;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
    private LinearLayout ll_back;
    //登录
    private Button btn_login;
    //注册
    private TextView tv_register;
    //忘记密码
    private TextView tv_forget;
    //手机帐号和密码
    private EditText et_tel,et_psw;
    /**
     * Shown by login and dismissed by whichever callback ends the flow: the server error branch,
     * the chat login error, or the sync callbacks.
     */
    private ShowProgressDialog dialog;

    /**
     * Editor over the BaseActivity preferences sp; HXlogin writes the profile through it and
     * commits before getMsgWeek reads authToken back from sp.
     */
    private SharedPreferences.Editor edit;
    /**
     * Local message store; its ids are sent to the server during sync, and the returned messages
     * are saved into it.
     */
    private MessageDB messageDB;
    private Gson gson;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        /**
         * 打开友盟SDK的调试模式
         */
        MobclickAgent.setDebugMode(true);

        /**禁用默认的页面统计方式，不再自动统计 Activity **/
        MobclickAgent.openActivityDurationTrack(false);
        initViews();
    }


    private void initViews(){
        messageDB = new MessageDB(mContext);
        gson = new Gson();
        dialog = new ShowProgressDialog(mContext,R.style.progress_dialog,"正在登录,请稍候！");

        edit = sp.edit();
        btn_login = (Button) findViewById(R.id.btn_login);
        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_forget = (TextView) findViewById(R.id.tv_forget);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        et_tel = (EditText) findViewById(R.id.et_tel);
        et_psw = (EditText) findViewById(R.id.et_psw);
        btn_login.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        tv_forget.setOnClickListener(this);
        ll_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Checks run in order and stop at the first failure: empty mobile, malformed
                // mobile, then empty password; a request is made only when all pass.
                if(Tools.isNull(et_tel)){
                    T.showToast(mContext,"请输入手机帐号~");
                    return;
                }else if(!Tools.isMobileNO(et_tel.getText().toString().trim())){
                    T.showToast(mContext,"请填写正确的手机号码~");
                    return;
                }
                if(Tools.isNull(et_psw)){
                    T.showToast(mContext,"请输入您的密码~");
                    return;
                }
                login(et_tel.getText().toString().trim(),et_psw.getText().toString().trim());
                break;
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_forget:
                startAct(ForgetPSWActivity.class);
                break;
            case R.id.tv_register:
                startAct(RegisterActivity.class);
                break;
        }
    }


    /**
     * Builds the request parameters and posts them to HttpUtil.login; the reply is handled in the
     * listener, so this method returns before the outcome is known.
     */
    private void login(final String username,String password){
        dialog.show();
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // A status other than HttpUtil.SUCCEED shows the server's MSG text and closes the
                // dialog, leaving the user on this screen to retry.
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    // The chat login uses the mobile number as its user name with a fixed password
                    // string rather than the typed one; item carries the profile and data the
                    // whole reply, whose top-level authToken is stored later.
                    HXlogin(username,"HX_PASSWORD_PLACEHOLDER",item,data);
                }else{
                    T.showToast(mContext,Tools.formatString(data.get(HttpUtil.MSG)));
                    dialog.dismiss();
                }
            }
            @Override
            public void onGetDataFailed(ResponseEntity status) {
                dialog.dismiss();
                T.showToast(mContext,"网络错误");
            }
        });
        // The first ten digits of the millisecond clock are the seconds count, e.g.
        // "1234567890123" becomes "1234567890"; this time string is sent alongside its MD5 with
        // HttpUtil.KEY as the token.
        String time=String.valueOf(System.currentTimeMillis()).substring(0,10);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("token", MD5.Md5(time+HttpUtil.KEY));
        params.put("time", time);
        // Sends the authToken saved by a previous login, or an empty string when none is stored.
        params.put("authToken", sp.getString("authToken",""));
        params.put("mobile", username);
        params.put("password",password);
        // Sends the PushManager client id for this device along with the credentials.
        params.put("client_id",PushManager.getInstance().getClientid(mContext));
        controller.getData(HttpUtil.login, params);
    }

    public void HXlogin(final String username, final String password, final HashMap<String, Object> item, final HashMap<String, Object> map) {
        // Guards run before contacting the chat server: no network, an empty user name or an empty
        // password each end the attempt with a toast.
        if (!CommonUtils.isNetWorkConnected(this)) {
            Toast.makeText(this, R.string.network_isnot_available,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, R.string.User_name_cannot_be_empty, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.Password_cannot_be_empty, Toast.LENGTH_SHORT)
                    .show();
            return;
        }


        // Every view or toast change inside these callbacks goes through runOnUiThread.
        EMChatManager.getInstance().login(username, password, new EMCallBack() {

            @Override
            public void onSuccess() {
                // Loading groups and conversations, seeding contacts and requesting the user's own
                // profile form one unit: any exception aborts it, logs out of the chat SDK and
                // reports failure without saving the profile.
                try {
                    // ** 第一次登录或者之前logout后，加载所有本地群和回话
                    EMGroupManager.getInstance().loadAllGroups();
                    EMChatManager.getInstance().loadAllConversations();
                    // 处理好友和群组
                    initializeContacts();
                    // ** 获取自己用户名和昵称
                    ((DemoHXSDKHelper) HXSDKHelper.getInstance()).getUserProfileManager()
                            .asyncGetCurrentUserInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                            DemoHXSDKHelper.getInstance().logout(true, null);
                            Toast.makeText(getApplicationContext(),
                                    R.string.login_failure_failed, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                    return;
                }

                // The isFinishing check avoids touching the dialog of an activity that is already
                // closing.
                if (!isFinishing() && dialog.isShowing()) {
                    dialog.dismiss();
                }

                runOnUiThread(new Runnable() {
                    public void run() {

                        // Profile values are read from item, converted with Tools.formatString and
                        // stored as strings; authToken alone comes from the top-level reply map.
                        edit.putString("uid", Tools.formatString(item.get("uid")));
                        edit.putString("mobile",Tools.formatString(item.get("mobile")));
                        edit.putString("avatar_path",Tools.formatString(item.get("avatar_path")));
                        edit.putString("nickname",Tools.formatString(item.get("nickname")));
                        edit.putString("gender",Tools.formatString(item.get("gender")));
                        edit.putString("city_cn",Tools.formatString(item.get("city_cn")));
                        edit.putString("authToken",Tools.formatString(map.get("authToken")));

                        edit.putString("sign",Tools.formatString(item.get("sign")));
                        edit.putString("attention_num",Tools.formatString(item.get("attention_num")));
                        edit.putString("battention_num",Tools.formatString(item.get("battention_num")));
                        edit.putString("sns_num",Tools.formatString(item.get("sns_num")));
                        edit.putString("hobby",Tools.formatString(item.get("hobby")));
                        edit.putString("distance_num",Tools.formatString(item.get("distance_num")));
                        edit.putString("time_num",Tools.formatString(item.get("time_num")));
                        edit.putString("times_num",Tools.formatString(item.get("times_num")));
                        edit.putString("birthday",Tools.formatString(item.get("birthday")));
                        edit.putString("integral",Tools.formatString(item.get("integral")));
                        edit.putString("rank_state",Tools.formatString(item.get("rank_state")));
                        // commit writes synchronously, so the authToken is in sp when getMsgWeek
                        // reads it on the next line.
                        edit.commit();
                        getMsgWeek();

                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, final String message) {
                // A chat login failure shows the SDK's message after the localized prefix, keeps
                // the activity open and saves nothing.
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + message, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        });
    }


    /**
     * Builds three placeholder entries keyed "item_new_friends", "item_groups" and "item_robots"
     * with localized nicknames, and installs them both in the helper's in-memory contact list and
     * in the UserDao database.
     */
    private void initializeContacts() {
        Map<String, User> userlist = new HashMap<String, User>();
        // 添加user"申请与通知"
        User newFriends = new User();
        newFriends.setUsername("item_new_friends");
        String strChat = getResources().getString(
                R.string.Application_and_notify);
        newFriends.setNick(strChat);

        userlist.put("item_new_friends", newFriends);
        // 添加"群聊"
        User groupUser = new User();
        String strGroup = getResources().getString(R.string.group_chat);
        groupUser.setUsername("item_groups");
        groupUser.setNick(strGroup);
        groupUser.setHeader("");
        userlist.put("item_groups", groupUser);

        // 添加"Robot"
        User robotUser = new User();
        String strRobot = getResources().getString(R.string.robot_chat);
        robotUser.setUsername("item_robots");
        robotUser.setNick(strRobot);
        robotUser.setHeader("");
        userlist.put("item_robots", robotUser);

        // 存入内存
        ((DemoHXSDKHelper) HXSDKHelper.getInstance()).setContactList(userlist);
        // 存入db
        UserDao dao = new UserDao(LoginActivity.this);
        // Values come from a HashMap, so the saved order of the three entries is not fixed.
        List<User> users = new ArrayList<User>(userlist.values());
        dao.saveContactList(users);
    }

    /**
     * Every outcome, including a non-success status and a network failure, shows the same success
     * toast and finishes; only a success status with a non-empty parsed list writes messages to
     * messageDB.
     */
    private void sync_message(String message_ids){
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                dialog.dismiss();
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    String json = Tools.formatString(data.get(HttpUtil.DATA));
                    // DATA is converted to text with Tools.formatString and parsed by Gson as a
                    // list of Message.
                    List<Message> messages = gson.fromJson(json,new TypeToken<List<Message>>(){}.getType());
                    if(messages!=null&&messages.size()>0){
                        messageDB.saveMessage(messages);
                    }
                    T.showToast(mContext,"登录成功！");
                    LoginActivity.this.finish();
                }else{
                    T.showToast(mContext,"登录成功！");
                    LoginActivity.this.finish();
                }
            }
            @Override
            public void onGetDataFailed(ResponseEntity status) {
                dialog.dismiss();
                T.showToast(mContext,"登录成功！");
                LoginActivity.this.finish();
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time=String.valueOf(System.currentTimeMillis()).substring(0,10);
        params.put("token", MD5.Md5(time+HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken",""));
        params.put("message_ids",message_ids);
        controller.getData(HttpUtil.sync_message, params);
    }

    /**
     * Runs the sync only when the stored authToken passes the Tools.isNull check; otherwise no
     * request is sent and the activity stays open.
     */
    private void getMsgWeek() {
        String authToken = sp.getString("authToken","");
        if(!Tools.isNull(authToken)){
            String ids = messageDB.getMessages();
            // Drops a single trailing separator, so "3,7," is sent as "3,7".
            if(ids.endsWith(",")){
                ids=ids.substring(0,ids.length()-1);
            }
            sync_message(ids);
        }
    }

}
