/*
 * Shows another user's profile and lets the viewer follow, chat with, block or browse that user.
 * It first fills the header from the intent extras (uid, mobile, nickname, title), then at once
 * calls other_info. That request overwrites uid, mobile, nickname and avatar with the server's
 * values, and the click handlers later read those same fields. A tap before the response arrives
 * therefore still uses the intent values, with an empty avatar. Following goes through
 * attention(), which changes the local counts and the saved attention_num preference, and show()
 * redraws the button and counts after both requests.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.db.MemberDB;
import brush.luck.com.brush.dialog.CustomAlertDialog;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.model.Member;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 他人主页：关注、私信、屏蔽，Ta的关注、粉丝、视频、轮滑鞋
 */
public class ToHomepageActivity extends BaseActivity implements View.OnClickListener {
    private ImageView riv_avatar;
    private TextView tv_title, tv_nickname, tv_sign, tv_count;
    private Button btn_follow;
    /**
     * avatar starts as "" so that chat and shield, if used before the profile loads, pass an empty
     * avatar.
     */
    private String uid, mobile, nickname, avatar = "";
    /**
     * is_attention is 1 when the viewer follows this user; show() turns that into the button
     * label.
     */
    private int is_attention, attention_num, fans_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_homepage);
        uid = getIntent().getStringExtra("uid");
        mobile = Tools.formatString(getIntent().getStringExtra("mobile"));
        nickname = Tools.formatString(getIntent().getStringExtra("nickname"));
        String title = getIntent().getStringExtra("title");
        riv_avatar = (ImageView) findViewById(R.id.riv_avatar);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        tv_count = (TextView) findViewById(R.id.tv_count);
        btn_follow = (Button) findViewById(R.id.btn_follow);
        tv_nickname.setText(nickname);
        // 直播横幅进来时标题为横幅标题
        if (getIntent().getIntExtra("type", 0) == 1 && !Tools.isNull(title))
            tv_title.setText(title);
        // When the profile is the viewer's own (the intent uid equals the stored uid), the whole
        // action row is hidden, so follow, chat and shield cannot be used on oneself.
        if (Tools.formatString(uid).equals(sp.getString("uid", "")))
            findViewById(R.id.ll_actions).setVisibility(View.GONE);
        // One listener serves all eight views, and onClick's switch tells them apart by id.
        for (int id : new int[]{R.id.ll_back, R.id.btn_follow, R.id.btn_chat, R.id.btn_shield, R.id.tv_ta_follow,
                R.id.tv_ta_fans, R.id.tv_ta_video, R.id.tv_ta_shoe})
            findViewById(id).setOnClickListener(this);
        // The first request uses the intent's mobile and uid, because the fields have not been
        // refreshed yet.
        other_info();
    }

    @Override
    public void onClick(View v) {
        // The bundle is built on every click and always carries uid, so each list screen opened
        // below knows whose data to load. The back case ignores it.
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.btn_follow:
                // Following needs a saved authToken; without one the user is sent to login
                // instead.
                if (Tools.isNull(sp.getString("authToken", "")))
                    startAct(LoginActivity.class);
                else
                    attention();
                break;
            case R.id.btn_chat:
                if (Tools.isNull(sp.getString("authToken", ""))) {
                    startAct(LoginActivity.class);
                } else if (!Tools.isNull(mobile)) {
                    bundle.putString("userId", mobile);
                    bundle.putString("nickname", nickname);
                    bundle.putString("avatar", avatar);
                    startAct(ChatActivity.class, bundle);
                }
                break;
            case R.id.btn_shield:
                // This branch checks the stored uid rather than authToken, and then needs mobile
                // because it is saved as the blocked member's username.
                if (Tools.isNull(sp.getString("uid", "")))
                    startAct(LoginActivity.class);
                else if (!Tools.isNull(mobile))
                    shield();
                break;
            case R.id.tv_ta_follow:
                bundle.putString("title", "Ta的关注");
                startAct(MyFollowActivity.class, bundle);
                break;
            case R.id.tv_ta_fans:
                bundle.putString("title", "Ta的粉丝");
                startAct(MyFansActivity.class, bundle);
                break;
            case R.id.tv_ta_video:
                startAct(MyPlayVideoActivity.class, bundle);
                break;
            case R.id.tv_ta_shoe:
                // The shoe list is looked up by username (the mobile) with type 1, not by uid.
                bundle.putString("username", mobile);
                bundle.putInt("type", 1);
                startAct(MyShoeActivity.class, bundle);
                break;
        }
    }

    /**
     * 屏蔽后不再显示与Ta的会话
     */
    private void shield() {
        // Asks for confirmation first; the negative handler is empty, so only the positive button
        // acts.
        new CustomAlertDialog(mContext).builder()
                .setTitle("提示")
                .setMsg("确定要屏蔽该用户吗？")
                .setCancelable(true)
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blocking is local only: a Member built from the current fields is saved
                        // through MemberDB, and no server request is made here.
                        Member member = new Member();
                        member.setUid(uid);
                        member.setUsername(mobile);
                        member.setNickname(nickname);
                        member.setAvatar(avatar);
                        new MemberDB(mContext).saveMember(member);
                        T.showToast(mContext, "已屏蔽");
                    }
                }).show();
    }

    /**
     * Called after the profile loads and after each successful follow toggle. For example,
     * is_attention 1 with counts 3 and 10 shows "取消关注" and "关注 3   粉丝 10".
     */
    private void show() {
        btn_follow.setText(is_attention == 1 ? "取消关注" : "+关注");
        tv_count.setText("关注 " + attention_num + "   粉丝 " + fans_num);
    }

    /**
     * Each request builds fresh signed parameters so that time is current. time keeps the first 10
     * digits of a 13-digit millisecond clock, i.e. whole seconds. token is the MD5 of that text
     * followed by HttpUtil.KEY. authToken may be empty for a guest.
     */
    private LinkedHashMap<String, String> params() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        return params;
    }

    private void other_info() {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                // Only a status equal to HttpUtil.SUCCEED updates the screen; any other status
                // shows the server's msg as a toast.
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(r.getContentAsString());
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    uid = Tools.formatString(item.get("uid"));
                    mobile = Tools.formatString(item.get("mobile"));
                    nickname = Tools.formatString(item.get("nickname"));
                    // When the nickname is blank, the mobile is shown and used instead.
                    if (Tools.isNull(nickname))
                        nickname = mobile;
                    avatar = Tools.formatString(item.get("avatar_path"));
                    String sign = Tools.formatString(item.get("sign"));
                    is_attention = Tools.formatInt(item.get("is_attention"));
                    attention_num = Tools.formatInt(item.get("attention_num"));
                    // The fans count is read from the battention_num key.
                    fans_num = Tools.formatInt(item.get("battention_num"));
                    tv_nickname.setText(nickname);
                    tv_sign.setText(Tools.isNull(sign) ? "这个人很懒，什么都没留下" : sign);
                    // An avatar starting with "http" is used as is; any other path gets
                    // HttpUtil.IMG_ROOT in front, e.g. "a/b.jpg" becomes IMG_ROOT + "a/b.jpg".
                    if (!Tools.isNull(avatar))
                        ImageLoader.getInstance().displayImage(avatar.startsWith("http") ? avatar : HttpUtil.IMG_ROOT + avatar,
                                riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
                    show();
                } else {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = params();
        params.put("mobile", mobile);
        params.put("uid", Tools.formatString(uid));
        controller.getData(HttpUtil.user_other_info, params);
    }

    /**
     * 关注或取消关注
     */
    private void attention() {
        // The server decides whether this request follows or unfollows; the client learns which
        // from the message text.
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(r.getContentAsString());
                String msg = Tools.formatString(data.get(HttpUtil.MSG));
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // A msg of exactly "关注成功" gives step +1, and any other success message gives
                    // -1. With fans_num 10, following makes it 11 and sets is_attention to 1;
                    // unfollowing makes it 9 and sets is_attention to 0.
                    int step = msg.equals("关注成功") ? 1 : -1;
                    is_attention = step > 0 ? 1 : 0;
                    fans_num += step;
                    // The viewer's own follow count is kept in preferences as a string and moved
                    // by the same step, e.g. "5" becomes "6". commit writes it synchronously.
                    edit.putString("attention_num", "" + (Tools.formatInt(sp.getString("attention_num", "0")) + step));
                    edit.commit();
                    show();
                }
                // The server message is shown whether or not the status was a success.
                T.showToast(mContext, msg);
            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = params();
        // buid is the target's uid as it stands now: the intent value, or the server value once
        // other_info has returned.
        params.put("buid", uid);
        controller.getData(HttpUtil.attention, params);
    }
}
