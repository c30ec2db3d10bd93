/*
 * Adapts a list of feed posts, each a HashMap of server fields, into list rows showing the author,
 * rank badge, text, time, like count and a nine-image grid, and routes row taps to a profile
 * screen, a share callback, a like request or a "more" popup. The popup (PopupWindowsTop) offers
 * follow, like, profile, and either report or delete depending on whether the logged-in uid owns
 * the post. Every server action is built the same way: a seconds timestamp, an MD5 token of that
 * timestamp plus HttpUtil.KEY, and the stored authToken. Successful responses edit the row's map
 * in place and call notifyDataSetChanged, so getView redraws from the changed map. Login state is
 * read from the "userInfo" SharedPreferences.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.ToHomepageActivity;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.dialog.CustomDialog;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.preview.ClickNineGridViewAdapter;
import brush.luck.com.brush.preview.ImageInfo;
import brush.luck.com.brush.preview.NineGridView;
import brush.luck.com.brush.tools.MD5Util;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Each row reads its data from the map at its position, and each click handler captures that same
 * map, so later server responses update the exact map the row was drawn from.
 */
public class FriendsAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String, Object>> list;
    /**
     * Queue of post maps confirmed for deletion; the delete success callback removes every queued
     * map from list and then empties the queue.
     */
    private List<HashMap<String, Object>> removeList;
    /**
     * Holds "uid" and "authToken" for login checks and request signing, plus the "attention_num"
     * follow count that attention() rewrites.
     */
    public SharedPreferences sp;
    private SharedPreferences.Editor edit;
    public onActivityRefresh refresh;
    /**
     * Read only when a popup is built: value 1 hides the popup's ll_top section, any other value
     * (including the default 0) shows it.
     */
    private int flag;
    /**
     * Report reasons shown by the report picker; the last entry ("其他", other) opens a free-text
     * dialog instead of being sent as is, so it must stay last.
     */
    private String[] reportSns = new String[]{"色情低俗", "广告骚扰", "谣言", "政治敏感", "威胁恐吓", "其他"};
    /**
     * Used only to delay showing the soft keyboard in the free-text report dialog.
     */
    private Handler handler = new Handler();
    /**
     * Gets the whole row map when a logged-in user taps share.
     */
    public onShareData onShareData;

    /**
     * Both callbacks are kept as given; share and the follow success path call them without a null
     * check, while the delete path checks refresh for null.
     */
    public FriendsAdapter(Context context, List<HashMap<String, Object>> list, onActivityRefresh refresh, onShareData onShareData) {
        this.context = context;
        this.list = list;
        this.refresh = refresh;
        this.onShareData = onShareData;
        removeList = new ArrayList<HashMap<String, Object>>();
        sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        edit = sp.edit();
    }

    /**
     * Swaps the backing list without redrawing; callers must call notifyDataSetChanged themselves.
     */
    public void setList(List<HashMap<String, Object>> list) {
        this.list = list;
    }

    /**
     * Takes effect only for popups opened after the call, because flag is read while
     * PopupWindowsTop is being built.
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the row's map, so code that needs the data must
        // index list directly.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // The view-holder pattern: views are looked up once when a row view is inflated and reused
        // through the tag on recycling.
        Holder holder;
        // A null view means nothing can be recycled, so the layout is inflated and every child
        // view is looked up and cached in a new Holder.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.item_news, null);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.riv_avatar = (ImageView) view.findViewById(R.id.riv_avatar);
            holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
            holder.nineGridView = (NineGridView) view.findViewById(R.id.nineGrid);
            holder.ll_more = (LinearLayout) view.findViewById(R.id.ll_more);
            holder.ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
            holder.ll_zang = (LinearLayout) view.findViewById(R.id.ll_zang);
            holder.iv_like = (ImageView) view.findViewById(R.id.iv_like);
            holder.tv_hit = (TextView) view.findViewById(R.id.tv_hit);
            holder.iv_leven = (ImageView) view.findViewById(R.id.iv_leven);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Each visible field below is set on both branches of its condition, because a recycled
        // view still shows the previous row's values.
        final HashMap<String, Object> map = list.get(position);


        // Tools.formatString and formatInt turn possibly missing map values into a string or an
        // int, so absent keys go to the isNull checks below instead of being cast directly.
        String uavatar = Tools.formatString(map.get("uavatar"));
        String uname = Tools.formatString(map.get("uname"));
        String content = Tools.formatString(map.get("content"));
        String created_at = Tools.formatString(map.get("created_at"));
        int hit_num = Tools.formatInt(map.get("hit_num"));
        String rank_state = Tools.formatString(map.get("ustate"));


        // Maps ustate to the rank badge: "0" hides it, "1" shows rank_daren, "2" rank_mingxing,
        // "3" rank_dianpu, and a missing or other value also hides it.
        if (!Tools.isNull(rank_state) && rank_state.equals("0")) {
            holder.iv_leven.setVisibility(View.GONE);
        } else if (!Tools.isNull(rank_state) && rank_state.equals("1")) {
            holder.iv_leven.setVisibility(View.VISIBLE);
            holder.iv_leven.setImageResource(R.mipmap.rank_daren);
        } else if (!Tools.isNull(rank_state) && rank_state.equals("2")) {
            holder.iv_leven.setVisibility(View.VISIBLE);
            holder.iv_leven.setImageResource(R.mipmap.rank_mingxing);
        } else if (!Tools.isNull(rank_state) && rank_state.equals("3")) {
            holder.iv_leven.setVisibility(View.VISIBLE);
            holder.iv_leven.setImageResource(R.mipmap.rank_dianpu);
        } else {
            holder.iv_leven.setVisibility(View.GONE);
        }


        // Absolute URLs load as they are; relative paths get HttpUtil.IMG_ROOT in front, so a
        // value of "u/a.png" loads IMG_ROOT + "u/a.png". Both use the brush_icon placeholder
        // option, and an empty value shows brush_icon directly.
        if (!Tools.isNull(uavatar)) {
            if (uavatar.startsWith("http")) {
                ImageLoader.getInstance().displayImage(uavatar, holder.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));

            } else {
                uavatar = HttpUtil.IMG_ROOT + uavatar;
                ImageLoader.getInstance().displayImage(uavatar, holder.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
            }
        } else {
            holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
        }

        if (!Tools.isNull(uname)) {
            holder.tv_name.setText(uname);
        } else {
            holder.tv_name.setText("暂无");
        }

        // Empty content hides the text view and also clears it, so a recycled row cannot show
        // stale text if it is made visible again.
        if (!Tools.isNull(content)) {
            holder.tv_content.setVisibility(View.VISIBLE);
            holder.tv_content.setText(content);
        } else {
            holder.tv_content.setVisibility(View.GONE);
            holder.tv_content.setText("");
        }

        if (!Tools.isNull(created_at)) {
            holder.tv_time.setText(Tools.SubTimeYear(created_at));
        } else {
            holder.tv_time.setText("暂无");
        }

        // A positive count is shown as a number, for example 3 shows "3"; zero or a negative count
        // shows the word "赞" instead.
        if (hit_num > 0) {
            holder.tv_hit.setText(hit_num + "");
        } else {
            holder.tv_hit.setText("赞");
        }

        // Only 0 and 1 are handled; any other value leaves whichever like icon the recycled view
        // already had.
        int is_hit = Tools.formatInt(map.get("is_hit"));
        switch (is_hit) {
            case 0:
                holder.iv_like.setImageResource(R.mipmap.like_1x);
                break;
            case 1:
                holder.iv_like.setImageResource(R.mipmap.liked_1x);
                break;
        }


        // A missing sns_data or the string "[]" hides the grid; otherwise the raw value is cast to
        // a HashMap, so a non-empty sns_data must be a map with an "imgs" list of maps that each
        // carry "path".
        String sns_data = Tools.formatString(map.get("sns_data"));
        if (Tools.isNull(sns_data)
                || sns_data.equals("[]")) {
            holder.nineGridView.setVisibility(View.GONE);
        } else {
            holder.nineGridView.setVisibility(View.VISIBLE);
            HashMap<String, Object> item = (HashMap<String, Object>) map.get("sns_data");
            List<HashMap<String, Object>> images = (List<HashMap<String, Object>>) item.get("imgs");
            ArrayList<ImageInfo> imageInfo = new ArrayList<ImageInfo>();

            String imgs_base_url = Tools.formatString(map.get("imgs_base_url"));
            for (int i = 0; i < images.size(); i++) {
                HashMap<String, Object> item_img = images.get(i);
                ImageInfo info = new ImageInfo();
                String path = Tools.formatString(item_img.get("path"));
                // Thumbnails are loaded from the per-post imgs_base_url. The full-size image
                // always comes from the storage root below.
                info.setThumbnailUrl(imgs_base_url + "/" + path);
                info.setBigImageUrl(HttpUtil.IMG_ROOT + path);
                imageInfo.add(info);
            }
            holder.nineGridView.setAdapter(new ClickNineGridViewAdapter(context, imageInfo));
        }


        // Opens the author's home page, passing the row's uid and uname as "uid" and "nickname"
        // extras.
        holder.riv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uid = Tools.formatString(map.get("uid"));
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("nickname", Tools.formatString(map.get("uname")));
                bundle.putString("uid", uid);
                intent.setClass(context, ToHomepageActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);

            }
        });

        // Builds and shows the popup right away; the constructor itself displays it.
        holder.ll_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PopupWindowsTop(context, view, map);
            }
        });

        // Being logged in means a non-empty "uid" in preferences; logged-out users are sent to
        // LoginActivity instead of sharing.
        holder.ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Tools.isNull(sp.getString("uid", ""))) {
                    onShareData.onShare(map);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, LoginActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        // A final copy lets the click handler reach this row's like icon, because holder is not
        // final.
        final Holder finalHolder = holder;
        holder.ll_zang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like toggling uses the same uid login check as share; hit_sns decides from the
                // server reply whether the like was added or removed.
                if (!Tools.isNull(sp.getString("uid", ""))) {
                    String sns_id = Tools.formatString(map.get("sns_id"));
                    hit_sns(sns_id, map, finalHolder.iv_like);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, LoginActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        return view;
    }


    /**
     * Confirms deletion of the user's own post; cancel only closes the dialog.
     */
    private void showDelete(final String sns_id, final HashMap<String, Object> map) {
        final CustomDialog dialog = new CustomDialog(context,
                MyApplication.screenWidth * 3 / 4,
                MyApplication.screenHeight / 4, R.layout.wind_detele_dialog_xml,
                R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        tv_content.setText("确定删除该帖子吗？");

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The request is sent first and the map is then queued; the success callback
                // removes everything queued in removeList, so the map has to be queued for the row
                // to leave the list.
                deleteSns(sns_id);
                removeList.add(map);
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    /**
     * Shows reasons from the given array in a list, titled "举报" (report); the list parameter hides
     * the adapter's list field inside this method.
     */
    private void showBaseDialog(final String[] list, final String sns_id) {
        final CustomDialog dialog = new CustomDialog(context,
                MyApplication.screenWidth * 3 / 4,
                MyApplication.screenHeight / 2, R.layout.dialog_base,
                R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        ListView lv = (ListView) dialog.findViewById(R.id.lv);
        title.setText("举报");

        DialogBaseAdapter adapter = new DialogBaseAdapter(context, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String reason = list[i];
                // With the six reportSns entries, taps on indexes 0 to 4 send that reason string
                // at once, while index 5 opens the free-text dialog; the picker closes in both
                // cases.
                if (i == list.length - 1) {
                    showBaseDialog(sns_id);
                } else {
                    report(sns_id, reason);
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
     * Sends a report for one post; on any parsed response the server's MSG is shown as a toast
     * whether the status is success or not, and only a network failure shows a fixed error
     * message.
     */
    private void report(String sns_id, String reason) {
        BaseGetDataController controller = new BaseGetDataController(
                context, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                String jsonStr = r.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    String msg = Tools.formatString(data.get(HttpUtil.MSG));
                    T.showToast(context, msg);
                } else {
                    T.showToast(context, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                T.showToast(context, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The first ten digits of the millisecond clock are the Unix time in seconds, for example
        // 1234567890123 gives "1234567890".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        // The token is the MD5 of the same time string followed by HttpUtil.KEY, so "time" and
        // "token" must be built from one value.
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("reason", reason);
        params.put("sns_id", sns_id);
        controller.getData(HttpUtil.sns_report, params);
    }


    /**
     * Free-text report dialog for the "other" reason; it has the same name as the picker but takes
     * only the post id.
     */
    private void showBaseDialog(final String sns_id) {
        final CustomDialog dialog = new CustomDialog(context,
                MyApplication.screenWidth * 3 / 4,
                MyApplication.screenHeight / 4, R.layout.wind_jubao_dialog_xml,
                R.style.Theme_dialog);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
        final EditText et_name = (EditText) dialog.findViewById(R.id.et_name);
        et_name.setHint("请输入举报内容~");
        // The keyboard request is posted 50 ms after the dialog reports it is showing, so it is
        // made once the dialog window and its EditText are on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {

                handler.postDelayed(new Runnable() {

                    public void run() {
                        //得到InputMethodManager的实例
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(et_name, InputMethodManager.SHOW_IMPLICIT);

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

        // The trimmed text is sent as the reason, and the dialog closes whether or not a report
        // was sent.
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Tools.isNull(et_name)) {
                    report(sns_id, et_name.getText().toString().trim());
                }
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    /**
     * Deletes a post on the server; the local list changes only after a success status.
     */
    private void deleteSns(final String sns_id) {
        BaseGetDataController controller = new BaseGetDataController(
                context, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                String jsonStr = r.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    String msg = Tools.formatString(data.get(HttpUtil.MSG));

                    // list.remove uses HashMap equality, so each queued map removes the first
                    // entry in list with equal contents.
                    for (int i = 0; i < removeList.size(); i++) {
                        list.remove(removeList.get(i));
                    }
                    // The queue is cleared after the removals so the same maps are not removed
                    // again by the next delete.
                    setList(list);
                    notifyDataSetChanged();
                    if (removeList != null) {
                        removeList.clear();
                    }
                    // Tells the host screen the post count changed; skipped when no refresh
                    // callback was given.
                    if (refresh != null) {
                        refresh.onRefreshSnsNum();
                    }
                    T.showToast(context, msg);
                } else {
                    T.showToast(context, Tools.formatString(data.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                T.showToast(context, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("sns_id", sns_id);
        controller.getData(HttpUtil.del_sns, params);
    }


    /**
     * Toggles the like on the server and then updates the row's map; the ImageView given here is
     * changed right away, and notifyDataSetChanged redraws the row from the map.
     */
    private void hit_sns(String sns_id, final HashMap<String, Object> map, final ImageView iv_zang) {
        BaseGetDataController controller = new BaseGetDataController(
                context, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                String jsonStr = r.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    String msg = Tools.formatString(data.get(HttpUtil.MSG));
                    // The server message decides the direction: "点赞成功" (like succeeded) turns a
                    // hit_num of 3 into 4 and sets is_hit to "1", while "取消点赞" (like removed)
                    // turns 3 into 2 and sets "0". Any other success message changes nothing but
                    // is still shown.
                    if (!Tools.isNull(msg) && msg.equals("点赞成功")) {
                        int hit_num = Tools.formatInt(map.get("hit_num"));
                        hit_num++;
                        map.put("hit_num", hit_num);
                        map.put("is_hit", "1");
                        iv_zang.setImageResource(R.mipmap.like);
                    } else if (!Tools.isNull(msg) && msg.equals("取消点赞")) {
                        int hit_num = Tools.formatInt(map.get("hit_num"));
                        hit_num--;
                        map.put("hit_num", hit_num);
                        map.put("is_hit", "0");
                        iv_zang.setImageResource(R.mipmap.unlike);
                    }
                    T.showToast(context, msg);
                    // Redrawing lets getView pick the count text and like icon from the updated
                    // map.
                    notifyDataSetChanged();
                } else {
                    T.showToast(context, Tools.formatString(data.get(HttpUtil.MSG)));
                }

            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                T.showToast(context, "网络错误");
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("time", time);
        params.put("token", MD5Util.MD5(time + HttpUtil.KEY));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("sns_id", sns_id);
        controller.getData(HttpUtil.hit_sns, params);
    }


    /**
     * Follows or unfollows the user buid; the server message tells which happened and the map's
     * is_attention and the stored follow count are updated to match.
     */
    private void attention(String buid, final HashMap<String, Object> map) {
        BaseGetDataController controller = new BaseGetDataController(
                context, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                String jsonStr = r.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    String msg = Tools.formatString(data.get(HttpUtil.MSG));
                    // The stored count is read as a string and parsed as an integer, incremented
                    // when the message is "关注成功" (follow succeeded) and decremented on any other
                    // success message.
                    String attention_num = sp.getString("attention_num", "");
                    if (!Tools.isNull(msg) && msg.equals("关注成功")) {
                        map.put("is_attention", 1);
                        int number = Integer.valueOf(attention_num);
                        number++;
                        edit.putString("attention_num", "" + number);
                    } else {
                        map.put("is_attention", 0);
                        int number = Integer.valueOf(attention_num);
                        number--;
                        edit.putString("attention_num", "" + number);
                    }
                    // Commits the new follow count to preferences before redrawing and asking the
                    // host screen to reload its data.
                    edit.commit();
                    notifyDataSetChanged();
                    T.showToast(context, msg);
                    refresh.onRefreshData();
                } else {
                    T.showToast(context, Tools.formatString(data.get(HttpUtil.MSG)));
                }

            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                T.showToast(context, "网络错误");
            }
        });
        // Signs the request the same way as the other calls, with seconds time and the MD5 of time
        // plus KEY, but through the library MD5 helper.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("buid", buid);
        controller.getData(HttpUtil.attention, params);
    }


    /**
     * The full-screen "more" sheet for one post; building it also shows it at the bottom of parent
     * and starts its show animation, so callers only construct it.
     */
    public class PopupWindowsTop extends PopupWindow {
        public PopupWindowsTop(final Context mContext, View parent, final HashMap<String, Object> map) {
            super(mContext);

            View view = View.inflate(mContext, R.layout.item_more_popupwindows, null);
            final LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            LinearLayout ll_top = (LinearLayout) view.findViewById(R.id.ll_top);
            RelativeLayout ll_root = (RelativeLayout) view.findViewById(R.id.ll_root);
            // Matches the parent in both dimensions so touches on the empty area reach ll_root,
            // which closes the sheet.
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(view);
            // The popup is shown before its buttons are found and wired; the listeners are
            // attached to the already shown content view.
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            this.update();


            Button item_title = (Button) view.findViewById(R.id.item_title);
            Button item_gz = (Button) view.findViewById(R.id.item_gz);
            Button item_zang = (Button) view.findViewById(R.id.item_zang);
            TextView gz_line = (TextView) view.findViewById(R.id.gz_line);
            Button item_home = (Button) view.findViewById(R.id.item_home);

            Button btn_wechat = (Button) view.findViewById(R.id.btn_wechat);
            Button btn_wechat_fr = (Button) view.findViewById(R.id.btn_wechat_fr);
            Button btn_qq = (Button) view.findViewById(R.id.btn_qq);

            final Button btn_jubao = (Button) view.findViewById(R.id.btn_jubao);
            Button item_popupwindows_cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);

            // Likes from the popup through a throwaway ImageView, so the visible row icon changes
            // only when notifyDataSetChanged redraws it from the map.
            item_zang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String sns_id = Tools.formatString(map.get("sns_id"));
                    // The ImageView is built on the click's thread, which is the UI thread for
                    // click handlers.
                    hit_sns(sns_id, map, new ImageView(mContext));
                    PopupWindowsTop.this.dismiss();
                }
            });


            // Tapping the backdrop plays the hide animation on ll_popup and dismisses only when it
            // ends, so the sheet slides out instead of vanishing.
            ll_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Animation pophidden = AnimationUtils.loadAnimation(mContext, R.anim.pophidden_anim);
                    pophidden.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            PopupWindowsTop.this.dismiss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    ll_popup.startAnimation(pophidden);
                }
            });

            String uname = Tools.formatString(map.get("uname"));
            if (!Tools.isNull(uname)) {
                item_title.setText(uname);
            } else {
                item_title.setText("");
            }
            //权限控制，自己的朋友圈不能关注自己，不能举报自己
            String uid = Tools.formatString(map.get("uid"));
            // A post counts as the user's own only when the stored uid is non-empty and equals the
            // post's uid; that hides the follow button here and turns report into delete below.
            String loginUid = sp.getString("uid", "");
            if (!Tools.isNull(loginUid) && loginUid.equals(uid)) {
                gz_line.setVisibility(View.GONE);
                item_gz.setVisibility(View.GONE);
            }

            // Whether the ll_top section appears depends on the adapter-wide flag, not on the
            // post.
            switch (flag) {
                case 1:
                    ll_top.setVisibility(View.GONE);
                    break;
                default:
                    ll_top.setVisibility(View.VISIBLE);
                    break;
            }


            // Follow and like labels come from the map, so they show the state after any earlier
            // successful toggle; values other than 0 or 1 leave the layout's own labels.
            int is_attention = Tools.formatInt(map.get("is_attention"));
            item_home.setText("个人主页");
            switch (is_attention) {
                case 0:
                    //关注/取消 关注状态：（1：已关注、0：没关注）
                    item_gz.setText("关注TA");
                    break;
                case 1:
                    item_gz.setText("取消关注");
                    break;
            }
            int is_hit = Tools.formatInt(map.get("is_hit"));
            switch (is_hit) {
                case 0:
                    //点赞/取消 点赞状态：（1：已点赞，0：未点赞）
                    item_zang.setText("点赞");
                    break;
                case 1:
                    item_zang.setText("取消点赞");
                    break;
            }
            // The label chosen here is also what the click handler checks later to decide between
            // delete and report.
            if (!Tools.isNull(loginUid) && loginUid.equals(uid)) {
                btn_jubao.setText("删除帖子");
            } else {
                btn_jubao.setText("举报用户");
            }


            // Following checks authToken rather than uid; logged-out users go to the login screen,
            // and the popup is dismissed in both cases.
            item_gz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uid = Tools.formatString(map.get("uid"));
                    if (!Tools.isNull(sp.getString("authToken", ""))) {
                        attention(uid, map);
                    } else {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        context.startActivity(intent);
                    }
                    PopupWindowsTop.this.dismiss();
                }
            });

            // Opens the author's home page with only the uid extra, unlike the avatar tap which
            // also passes the nickname.
            item_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    intent.setClass(mContext, ToHomepageActivity.class);
                    String uid = Tools.formatString(map.get("uid"));
                    bundle.putString("uid", uid);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    PopupWindowsTop.this.dismiss();
                }
            });


            // Closes the popup at once and opens the delete confirmation or the reason picker in
            // its own dialog.
            btn_jubao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Comparing with the exact label set above keeps this check in step with the
                    // ownership test; changing one label means changing both places.
                    if (btn_jubao.getText().toString().equals("删除帖子")) {
                        String sns_id = Tools.formatString(map.get("sns_id"));
                        showDelete(sns_id, map);
                    } else {
                        String sns_id = Tools.formatString(map.get("sns_id"));
                        showBaseDialog(reportSns, sns_id);
                    }
                    PopupWindowsTop.this.dismiss();
                }
            });

            // Cancel uses the same animate-then-dismiss sequence as the backdrop tap.
            item_popupwindows_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Animation pophidden = AnimationUtils.loadAnimation(mContext, R.anim.pophidden_anim);
                    pophidden.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            PopupWindowsTop.this.dismiss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    ll_popup.startAnimation(pophidden);
                }
            });
            // The show animation starts last, after the content is set and every listener is
            // attached.
            Animation popshow = AnimationUtils.loadAnimation(mContext, R.anim.popshow_anim);
            ll_popup.startAnimation(popshow);

        }
    }


    /**
     * Cached child views of one row view, stored in its tag and reused whenever that view is
     * recycled.
     */
    class Holder {
        TextView tv_time, tv_name, tv_content, tv_hit;
        ImageView riv_avatar, iv_like, iv_leven;
        NineGridView nineGridView;
        LinearLayout ll_more, ll_share, ll_zang;
    }


    /**
     * Callbacks to the host screen after changes the list alone cannot show.
     */
    public interface onActivityRefresh {
        /**
         * Called after a successful follow or unfollow.
         */
        void onRefreshData();

        /**
         * Called after a successful post deletion, once the list has been updated.
         */
        void onRefreshSnsNum();
    }

    /**
     * Lets the host screen run the share for a post; it gets the row's full map.
     */
    public interface onShareData {
        void onShare(HashMap<String, Object> map);
    }


}
