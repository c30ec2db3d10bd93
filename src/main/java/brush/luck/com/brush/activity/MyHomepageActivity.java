/*
 * Personal homepage with a header of profile data and shortcut links above a paged,
 * pull-to-refresh list. The list shows either created activities (tab 0) or match sign-ups (tab
 * 1). Both adapters share the single list field: lists() fills it page by page, while myinfo()
 * fills the header and caches profile fields in preferences. onResume calls refresh, which resets
 * to page 1 and runs both loaders; switching tabs swaps the adapter, clears the list and reloads
 * it. A noLogin status from myinfo logs out of chat, wipes preferences and opens login.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.adapter.MyActivitysAdapter;
import brush.luck.com.brush.adapter.MyEventAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.refreshlayout.PullToRefreshBase;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;
import brush.luck.com.pay.PayService;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 我的主页：我的资料、各项入口、我的活动和我的赛事报名
 */
public class MyHomepageActivity extends BaseActivity implements View.OnClickListener, MyEventAdapter.onApply {
    /**
     * Click targets paired by index with TARGETS, so the two arrays must keep the same order and
     * length: IDS[i] opens TARGETS[i].
     */
    private static final int[] IDS = {R.id.tv_setting, R.id.ll_info, R.id.tv_attention, R.id.tv_fans, R.id.tv_integral,
            R.id.tv_message, R.id.tv_notice, R.id.tv_collection, R.id.tv_video, R.id.tv_shop, R.id.tv_train,
            R.id.tv_shoe, R.id.tv_master, R.id.tv_bracelet};
    /**
     * Screen opened for the entry in IDS at the same index, always with this page's uid and a type
     * of 0.
     */
    private static final Class[] TARGETS = {SettingActivity.class, PersonInfoActivity.class, MyFollowActivity.class,
            MyFansActivity.class, MyExperienceActivity.class, MessageActivity.class, NoticeActivity.class,
            MyCollectionActivity.class, MyPlayVideoActivity.class, MyShopActivity.class, MyTrainActivity.class,
            MyShoeActivity.class, MasterActivity.class, MyBraceletActivity.class};

    private PullToRefreshListView mPullListView;
    private ListView lv;
    private View head;
    private ImageView riv_avatar;
    private TextView tv_nickname, tv_sign, tv_attention, tv_fans, tv_integral, tv_tab1, tv_tab2, tv_nodata;
    /**
     * Shared backing list for both adapters; only the adapter currently set on lv displays it.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private MyActivitysAdapter activitysAdapter;
    private MyEventAdapter eventAdapter;
    /**
     * Profile being shown: the uid extra if present, otherwise the logged-in uid from preferences.
     */
    private String uid;
    /**
     * tab selects which list loads (0 activities, 1 matches), page is the page to request, and
     * totalPage is the count the server last reported.
     */
    private int tab = 0, page = 1, totalPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_homepage);
        uid = getIntent().getStringExtra("uid");
        if (Tools.isNull(uid))
            uid = sp.getString("uid", "");
        head = LayoutInflater.from(mContext).inflate(R.layout.my_homepage_head, null);
        riv_avatar = (ImageView) head.findViewById(R.id.riv_avatar);
        tv_nickname = (TextView) head.findViewById(R.id.tv_nickname);
        tv_sign = (TextView) head.findViewById(R.id.tv_sign);
        tv_attention = (TextView) head.findViewById(R.id.tv_attention);
        tv_fans = (TextView) head.findViewById(R.id.tv_fans);
        tv_integral = (TextView) head.findViewById(R.id.tv_integral);
        tv_tab1 = (TextView) head.findViewById(R.id.tv_tab1);
        tv_tab2 = (TextView) head.findViewById(R.id.tv_tab2);
        tv_nodata = (TextView) head.findViewById(R.id.tv_nodata);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);
        // Starts at 1 because IDS[0], tv_setting, is in the activity layout and is wired just
        // above, not in the header.
        for (int i = 1; i < IDS.length; i++)
            head.findViewById(IDS[i]).setOnClickListener(this);
        tv_tab1.setOnClickListener(this);
        tv_tab2.setOnClickListener(this);
        tv_tab1.setTextColor(getResources().getColor(R.color.color_bg));

        mPullListView = (PullToRefreshListView) findViewById(R.id.mPullListView);
        // More rows load when scrolling reaches the end, not by pulling up.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        lv = mPullListView.getRefreshableView();
        // The header belongs to lv itself, so it stays at the top when the tabs swap adapters.
        lv.addHeaderView(head);
        activitysAdapter = new MyActivitysAdapter(mContext, list);
        eventAdapter = new MyEventAdapter(mContext, list, this);
        lv.setAdapter(activitysAdapter);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced first, and once it passes totalPage the list is marked as
                // having no more data instead of sending a request. With totalPage 3, pages 2 and
                // 3 are requested and the next pull-up only marks the end.
                page++;
                if (page > totalPage)
                    mPullListView.setHasMoreData(false);
                else
                    lists();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 退出登录、修改密码后回到这里：关闭，露出首页
        if (Tools.isNull(sp.getString("uid", ""))) {
            finish();
            return;
        }
        // Every return to this screen reloads both the header and page 1 of the current tab.
        refresh();
    }

    private void refresh() {
        // The page is reset before lists() so the response replaces the list instead of appending
        // to it.
        page = 1;
        myinfo();
        lists();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                return;
            case R.id.tv_tab1:
            case R.id.tv_tab2:
                // Both tabs share one handler: the tapped id sets tab, the colours follow it, and
                // the shared list is cleared before the adapter is swapped so the new adapter
                // starts empty.
                tab = v.getId() == R.id.tv_tab1 ? 0 : 1;
                tv_tab1.setTextColor(getResources().getColor(tab == 0 ? R.color.color_bg : R.color.color_53));
                tv_tab2.setTextColor(getResources().getColor(tab == 1 ? R.color.color_bg : R.color.color_53));
                list.clear();
                lv.setAdapter(tab == 0 ? activitysAdapter : eventAdapter);
                page = 1;
                lists();
                return;
        }
        // Any other id is looked up in IDS, and the matching index picks the target screen.
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == v.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("uid", uid);
                bundle.putInt("type", 0);
                startAct(TARGETS[i], bundle);
            }
        }
    }

    /**
     * 赛事报名：1 修改报名，0 支付报名费
     */
    @Override
    public void onBackApply(int type, String mid, String fee) {
        // type 1 opens the sign-up editor for match mid; any other value starts payment of fee for
        // mid.
        if (type == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("mid", mid);
            startAct(EditEventActivity.class, bundle);
        } else {
            boolean paid = PayService.pay(mid, fee);
            // The toast depends only on the boolean PayService.pay returns; the list is not
            // reloaded here.
            T.showToast(mContext, paid ? "支付成功" : "支付未完成，报名仍为待支付");
        }
    }

    private LinkedHashMap<String, String> params() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Timestamp in seconds (the first ten digits of the millisecond clock) signed by MD5
        // together with HttpUtil.KEY; both requests on this screen start from this map.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        return params;
    }

    /**
     * 我的资料
     */
    private void myinfo() {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(r.getContentAsString());
                String status = Tools.formatString(data.get(HttpUtil.STATUS));
                if (status.equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    // Caches these profile fields in preferences under the server's own key names,
                    // so other screens can read them; sns_num, for example, is the count
                    // FriendsCircledDetails decrements.
                    for (String key : new String[]{"nickname", "avatar_path", "sign", "attention_num", "battention_num",
                            "sns_num", "integral", "rank_state"})
                        edit.putString(key, Tools.formatString(item.get(key)));
                    edit.commit();
                    String nickname = Tools.formatString(item.get("nickname"));
                    String sign = Tools.formatString(item.get("sign"));
                    String avatar = Tools.formatString(item.get("avatar_path"));
                    // Falls back to the mobile number when no nickname is set.
                    tv_nickname.setText(Tools.isNull(nickname) ? Tools.formatString(item.get("mobile")) : nickname);
                    tv_sign.setText(Tools.isNull(sign) ? "这个人很懒，什么都没留下" : sign);
                    tv_attention.setText("关注 " + Tools.formatInt(item.get("attention_num")));
                    tv_fans.setText("粉丝 " + Tools.formatInt(item.get("battention_num")));
                    tv_integral.setText("积分 " + Tools.formatInt(item.get("integral")));
                    // Avatar paths that already start with http are used as they are, others get
                    // HttpUtil.IMG_ROOT prepended, and an empty path leaves the view unchanged.
                    if (!Tools.isNull(avatar))
                        ImageLoader.getInstance().displayImage(avatar.startsWith("http") ? avatar : HttpUtil.IMG_ROOT + avatar,
                                riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
                } else if (status.equals(HttpUtil.noLogin)) {
                    Hxlogout();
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
        params.put("uid", uid);
        controller.getData(HttpUtil.myinfo, params);
    }

    /**
     * 我创建的活动（tab 0）或我报名的赛事（tab 1）
     */
    private void lists() {
        // Records the tab at request time so a response that arrives after the user switches tabs
        // can be recognised.
        final int requestTab = tab;
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                // The pull indicators close even for a response that is then discarded, so a stale
                // reply still ends the loading state.
                closePull();
                // Discards responses for a tab no longer shown, which would otherwise put
                // activities into the matches list or the other way round.
                if (requestTab != tab)
                    return;
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(r.getContentAsString());
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get(HttpUtil.DATA);
                    totalPage = Tools.formatInt(item.get("totalPage"));
                    // Page 1 replaces the list contents; later pages are appended.
                    if (page == 1)
                        list.clear();
                    list.addAll((List<HashMap<String, Object>>) item.get("models"));
                    // The empty hint appears only when the list as a whole is still empty after
                    // this page.
                    tv_nodata.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
                    // Both adapters share list, so both are notified whichever one is attached.
                    activitysAdapter.notifyDataSetChanged();
                    eventAdapter.notifyDataSetChanged();
                } else if (!Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                    T.showToast(mContext, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                closePull();
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = params();
        params.put("page", "" + page);
        // Activities are filtered by the shown uid with type 1; matches are requested without a
        // uid, for the logged-in session only.
        if (requestTab == 0) {
            params.put("uid", uid);
            params.put("type", "1");
            controller.getData(HttpUtil.my_activities, params);
        } else {
            controller.getData(HttpUtil.my_matches, params);
        }
    }

    private void closePull() {
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
    }

    /**
     * 登录失效：退出聊天，清除用户信息，去登录
     */
    private void Hxlogout() {
        // Logs out of the chat service, then clears every stored preference, including uid and
        // authToken, before opening login and closing this screen.
        EMChatManager.getInstance().logout(true, null);
        edit.clear();
        edit.commit();
        startAct(LoginActivity.class);
        finish();
    }
}
