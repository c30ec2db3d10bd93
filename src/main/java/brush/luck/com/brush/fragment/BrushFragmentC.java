/*
 * A ranking list sits under a header that also holds the user's avatar, name and level badge, with
 * its rows taken from the shua_ranks endpoint for the selected type. onCreateView builds the view
 * once: findViews prepares the pull list, and initViews adds the header, adapter and click
 * handlers and fills the header from preferences. onResume, pull-down and tab changes call
 * shua_ranks, which files each answer by the type it was sent with and shows it only if that type
 * is still selected. Tapping the hit area sends shua_hit for my_sid and adjusts the shown count
 * from the reply message.
 */
package brush.luck.com.brush.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.adapter.BrushCAdapter;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.refreshlayout.PullToRefreshBase;
import brush.luck.com.brush.refreshlayout.PullToRefreshListView;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Ranking screen with two tabs, type 1 (this week) and type 2 (all time). Each tab keeps its own list in
 * weekRanks or allRanks, and the adapter shows one of them. A header row shows the user's own
 * rank, distance and hit count.
 */
public class BrushFragmentC extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    private View rootView;
    private PullToRefreshListView mPullListView;
    private ListView lv;
    /**
     * Never filled in this class; it only gives the adapter a starting list.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private BrushCAdapter adapter;
    private View HeadView;
    private LinearLayout ll_top;
    private LinearLayout ll_zang;
    private ImageView iv_leven;
    private ImageView riv_avatar;
    private RadioGroup rabs;
    private RadioButton tab_a;
    private RadioButton tab_b;
    private TextView tv_name;
    private TextView tv_number;
    private TextView tv_isHit;
    private TextView tv_my_distance;


    /**
     * Selected ranking type, 1 for tab_a and 2 for tab_b. It is read when a request is built and
     * when an answer decides whether its rows are shown.
     */
    private int type = 1;
    /**
     * Filled from my_sid on each successful ranking answer and empty until then; the hit area
     * sends this value.
     */
    private String my_sid = "";

    /**
     * Set once a type's first answer arrives. onCheckedChanged requests a type only while its flag
     * is false, whereas onResume and pull-down request again regardless.
     */
    private boolean weekLoaded = false;
    private boolean allLoaded = false;

    /**
     * Each of these is replaced by the list object from the parsed answer rather than copied into.
     */
    private List<HashMap<String, Object>> weekRanks = new ArrayList<>();
    private List<HashMap<String, Object>> allRanks = new ArrayList<>();
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and wired only once, so the header, caches and loaded flags survive the view
        // being recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_brushs_kate_top, container, false);
            findViews();
            initViews();
        }
        // A View can have only one parent, so the cached view is detached from any earlier
        // container first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        // The header is inflated without a parent and added with addHeaderView, which shifts every
        // data row's list position up by one.
        HeadView = LayoutInflater.from(mContext).inflate(R.layout.brush_c_head, null);
        ll_top = (LinearLayout) HeadView.findViewById(R.id.ll_top);
        iv_leven = (ImageView) HeadView.findViewById(R.id.iv_leven);
        ll_zang = (LinearLayout) HeadView.findViewById(R.id.ll_zang);
        riv_avatar = (ImageView) HeadView.findViewById(R.id.riv_avatar);
        rabs = (RadioGroup) HeadView.findViewById(R.id.rabs);
        tab_a = (RadioButton) HeadView.findViewById(R.id.tab_a);
        tab_b = (RadioButton) HeadView.findViewById(R.id.tab_b);
        rabs.setOnCheckedChangeListener(this);

        tv_name = (TextView) HeadView.findViewById(R.id.tv_name);
        tv_number = (TextView) HeadView.findViewById(R.id.tv_number);
        tv_isHit = (TextView) HeadView.findViewById(R.id.tv_isHit);
        tv_my_distance = (TextView) HeadView.findViewById(R.id.tv_my_distance);

        lv.addHeaderView(HeadView);

        // The adapter starts with the empty list. shua_ranks and tab switches later swap in
        // weekRanks or allRanks via setList.
        adapter = new BrushCAdapter(mContext, list);
        lv.setAdapter(adapter);

        ll_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When Tools.isNull reports the stored uid as empty, the login screen opens
                // instead of the user's own homepage.
                String uid = sp.getString("uid", "");
                if (!Tools.isNull(uid)) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", uid);
                    intent.setClass(mContext, MyHomepageActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    startAct(LoginActivity.class);
                }
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // position 0 is the header view
                if (i != 0) {
                    // Example: with the header at 0, tapping position 3 on type 1 reads weekRanks
                    // index 2. The lookup uses the cache for the selected type, which is the same
                    // list the adapter was last given for that type.
                    switch (type) {
                        case 1:
                            bundle.putString("uid", Tools.formatString(weekRanks.get(i - 1).get("uid")));
                            break;
                        case 2:
                            bundle.putString("uid", Tools.formatString(allRanks.get(i - 1).get("uid")));
                            break;
                    }
                    intent.setClass(mContext, ToHomepageActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        ll_zang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // my_sid is empty until a ranking answer has set it.
                shua_hit(my_sid);
            }
        });

        String path = sp.getString("avatar_path", "");
        String nickname = sp.getString("nickname", "");
        String rank_state = sp.getString("rank_state", "");

        // rank_state 0 hides the badge, and 1, 2 and 3 each pick one badge image. Any other value,
        // including an empty one, leaves the badge as the layout set it.
        if (!Tools.isNull(rank_state) && rank_state.equals("0")) {
            iv_leven.setVisibility(View.INVISIBLE);
        } else if (!Tools.isNull(rank_state) && rank_state.equals("1")) {
            iv_leven.setVisibility(View.VISIBLE);
            iv_leven.setImageResource(R.mipmap.rank_daren);
        } else if (!Tools.isNull(rank_state) && rank_state.equals("2")) {
            iv_leven.setVisibility(View.VISIBLE);
            iv_leven.setImageResource(R.mipmap.rank_mingxing);
        } else if (!Tools.isNull(rank_state) && rank_state.equals("3")) {
            iv_leven.setVisibility(View.VISIBLE);
            iv_leven.setImageResource(R.mipmap.rank_dianpu);
        }

        // The stored avatar_path is joined to HttpUtil.IMG_ROOT. The same back_4b3 image is passed
        // to getOptions when a path exists and set directly when none is stored.
        if (!Tools.isNull(path)) {
            ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + path, riv_avatar,
                    MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
        } else {
            riv_avatar.setImageResource(R.mipmap.back_4b3);
        }
        if (!Tools.isNull(nickname)) {
            tv_name.setText(nickname);
        } else {
            tv_name.setText("未知");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the selected type on every resume, whether or not it was loaded before.
        shua_ranks();
    }

    @Override
    public void findViews() {
        mPullListView = (PullToRefreshListView) rootView.findViewById(R.id.mPullListView);

        mPullListView.setPullLoadEnabled(false);
        // Pull-up and scroll loading are both off because the request has no page parameter and
        // one answer carries all rows, so only pull-down reloads.
        mPullListView.setScrollLoadEnabled(false);
        lv = mPullListView.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        lv.setDivider(getActivity().getResources().getDrawable(R.color.xml_bgF8));

        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                shua_ranks();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        setLastUpdateTime();
    }

    private void shua_hit(final String sid) {
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity entity) {
                String content = entity.getContentAsString();
                HashMap<String, Object> result = JsonUtil.parseJsonFinal(content);
                if (Tools.formatString(result.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // 加载成功
                    String msg = Tools.formatString(result.get(HttpUtil.MSG));
                    T.showToast(mContext, msg);
                    // The count is read back from the header text, which holds my_hit_num from the
                    // last ranking answer or earlier changes made here.
                    int my_hit_num = Integer.parseInt(tv_isHit.getText().toString().trim());
                    // Only the two exact message texts change the count: the success text adds one
                    // and the cancel text subtracts one, so 7 becomes 8 or 6. Any other success
                    // message leaves it unchanged.
                    if (!Tools.isNull(msg) && msg.equals("点赞成功")) {
                        my_hit_num += 1;
                        tv_isHit.setText(my_hit_num + "");
                    } else if (!Tools.isNull(msg) && msg.equals("取消点赞")) {
                        my_hit_num -= 1;
                        tv_isHit.setText(my_hit_num + "");
                    }
                } else {
                    T.showToast(mContext, Tools.formatString(result.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity entity) {
                T.showToast(mContext, "网络错误");
            }
        });

        // Same signing as the ranking request: time is the first 10 digits of the millisecond
        // clock, and token is the MD5 of time followed by HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // sid is the value passed in, which the hit area takes from my_sid.
        params.put("sid", sid);
        controller.getData(HttpUtil.shua_hit, params);
    }

    /**
     * Ends both refresh states and stamps the label with the current time; it is reached from both
     * the success and failure paths of shua_ranks.
     */
    private void closePull() {
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    /**
     * A zero time yields an empty label; any other time is shown as month-day and 24-hour
     * hour:minute.
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    private void shua_ranks() {
        // The type is captured here so an answer that arrives after a tab switch is filed under
        // the type it was asked for. Example: a request goes out for type 1, the user picks tab_b,
        // and then the answer arrives. It goes into weekRanks, weekLoaded becomes true, and the
        // adapter keeps showing allRanks.
        final int rankType = type;
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity entity) {
                String content = entity.getContentAsString();
                HashMap<String, Object> result = JsonUtil.parseJsonFinal(content);
                if (Tools.formatString(result.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // 加载成功
                    HashMap<String, Object> data = (HashMap<String, Object>) result.get(HttpUtil.DATA);
                    String myrank = Tools.formatString(data.get("my_rank"));
                    String my_distance = Tools.formatString(data.get("my_distance"));
                    String my_hit_num = Tools.formatString(data.get("my_hit_num"));
                    my_sid = Tools.formatString(data.get("my_sid"));

                    // Header fields are updated from every successful answer, whichever type it
                    // was for.
                    tv_number.setText(myrank);
                    tv_my_distance.setText(my_distance + "公里");
                    tv_isHit.setText(my_hit_num);
                    closePull();
                    // The list is stored in the cache for the type it was requested for and
                    // marked as loaded; it is shown only while that type is still active.
                    switch (rankType) {
                        case 1:
                            weekRanks = (List<HashMap<String, Object>>) data.get("ranks");
                            weekLoaded = true;
                            if (type == 1) {
                                adapter.setList(weekRanks);
                            }
                            break;
                        case 2:
                            allRanks = (List<HashMap<String, Object>>) data.get("ranks");
                            allLoaded = true;
                            if (type == 2) {
                                adapter.setList(allRanks);
                            }
                            break;
                    }
                    adapter.notifyDataSetChanged();
                } else if (Tools.formatString(result.get(HttpUtil.STATUS)).equals(HttpUtil.noLogin)) {
                    Hxlogout();
                } else {
                    T.showToast(mContext, Tools.formatString(result.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity entity) {
                T.showToast(mContext, "网络错误");
                closePull();
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        // type and rankType are read in the same call, so the type sent always matches the one the
        // answer is filed under.
        params.put("type", "" + type);
        controller.getData(HttpUtil.shua_ranks, params);
    }

    private void Hxlogout() {
        // Logs out of the chat service with true as the first argument. On success the login
        // screen opens and edit is cleared and committed; on error only a toast is shown. Both are
        // posted with runOnUiThread.
        EMChatManager.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startAct(LoginActivity.class);
                        edit.clear();
                        edit.commit();
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {
            }

            @Override
            public void onError(int i, String s) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        T.showToast(mContext, "unbind devicetokens failed");
                    }
                });
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each branch sets type before any request, so shua_ranks both sends and captures the new
        // type; both buttons are also set explicitly so their checked states stay paired.
        switch (checkedId) {
            case R.id.tab_a:
                type = 1;
                tab_a.setChecked(true);
                tab_b.setChecked(false);
                if (!weekLoaded) {
                    // The other tab's rows go at once; this tab's rows come with its answer.
                    adapter.setList(weekRanks);
                    adapter.notifyDataSetChanged();
                    shua_ranks();
                } else {
                    adapter.setList(weekRanks);
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.tab_b:
                type = 2;
                tab_b.setChecked(true);
                tab_a.setChecked(false);
                if (!allLoaded) {
                    // The other tab's rows go at once; this tab's rows come with its answer.
                    adapter.setList(allRanks);
                    adapter.notifyDataSetChanged();
                    shua_ranks();
                } else {
                    adapter.setList(allRanks);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
