/*
 * Shows a ranked list of users with an avatar, name, distance, like count and rank badge, and lets
 * the viewer like or unlike an entry. The first three positions get medal images and later
 * positions a printed rank. Tapping the like area opens the login screen when no authToken is
 * stored in the userInfo preferences; otherwise it sends a request through shua_hit. On a
 * successful reply, shua_hit adjusts the hit_num value in that row's map and calls
 * notifyDataSetChanged, so the next getView shows the new count from the same shared list.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class BrushCAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String, Object>> list;

    /**
     * Read on each click and each request, so a token saved after the adapter was built is still
     * picked up.
     */
    private SharedPreferences sp;

    public BrushCAdapter(Context context, List<HashMap<String, Object>> list) {
        // The preferences file is opened once here. context is also used later for inflating rows,
        // showing toasts and starting the login activity.
        this.sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        this.context = context;
        this.list = list;
    }

    public void setList(List<HashMap<String, Object>> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position; the map is reached through list.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.brush_c_son_item, null);
            holder.riv_avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.tv_number = (TextView) view.findViewById(R.id.tv_number);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
            holder.iv_number = (ImageView) view.findViewById(R.id.iv_number);
            holder.ll_zang = (LinearLayout) view.findViewById(R.id.ll_zang);
            holder.tv_isHit = (TextView) view.findViewById(R.id.tv_isHit);
            holder.iv_leven = (ImageView) view.findViewById(R.id.iv_leven);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Declared final so the click listener created below can keep this row's map and change it
        // after the reply arrives.
        final HashMap<String, Object> map = list.get(i);

        // The list order is the ranking. Positions 0, 1 and 2 show a medal image and hide the
        // number; from position 3 on, the image is hidden and the number printed is position plus
        // one, so position 3 shows 4.
        if (i == 0) {
            holder.tv_number.setVisibility(View.GONE);
            holder.iv_number.setVisibility(View.VISIBLE);
            holder.iv_number.setImageResource(R.mipmap.one);
        } else if (i == 1) {
            holder.tv_number.setVisibility(View.GONE);
            holder.iv_number.setVisibility(View.VISIBLE);
            holder.iv_number.setImageResource(R.mipmap.two);
        } else if (i == 2) {
            holder.tv_number.setVisibility(View.GONE);
            holder.iv_number.setVisibility(View.VISIBLE);
            holder.iv_number.setImageResource(R.mipmap.three);
        } else {
            holder.iv_number.setVisibility(View.GONE);
            holder.tv_number.setVisibility(View.VISIBLE);
            holder.tv_number.setText((i + 1) + "");
        }

        String uname = Tools.formatString(map.get("uname"));
        String uavatar = Tools.formatString(map.get("uavatar"));
        String distance = Tools.formatString(map.get("distance"));
        String hit_num = Tools.formatString(map.get("hit_num"));
        // This list reads the badge code from the ustate key. Codes 1 to 3 choose a badge image,
        // and anything else hides the badge; every branch sets visibility because rows are
        // recycled.
        String rank_state = Tools.formatString(map.get("ustate"));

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

        if (!Tools.isNull(uavatar)) {
            ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + uavatar, holder.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
        } else {
            holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
        }

        // hit_num is shown as stored. After a like, it holds the int put back by shua_hit, which
        // is read again here through Tools.formatString.
        holder.tv_isHit.setText(hit_num);

        if (!Tools.isNull(uname)) {
            holder.tv_name.setText(uname);
        } else {
            holder.tv_name.setText("未知");
        }

        if (!Tools.isNull(distance)) {
            holder.tv_distance.setText(distance + "公里");
        } else {
            holder.tv_distance.setText("0公里");
        }

        // A new listener is set on every bind so that a recycled row acts on its current map, not
        // on the one it showed before.
        holder.ll_zang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty stored token counts as logged out and sends the viewer to LoginActivity
                // instead of making a request.
                if (!Tools.isNull(sp.getString("authToken", ""))) {
                    String sid = Tools.formatString(map.get("sid"));
                    shua_hit(sid, map);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        return view;
    }

    class Holder {
        ImageView riv_avatar;
        TextView tv_number;
        TextView tv_name;
        TextView tv_distance;
        ImageView iv_number;
        LinearLayout ll_zang;
        TextView tv_isHit;
        ImageView iv_leven;
    }

    /**
     * Sends a like toggle for the entry with the given sid. The server reply decides whether the
     * count goes up or down.
     */
    private void shua_hit(String sid, final HashMap<String, Object> map) {
        BaseGetDataController controller = new BaseGetDataController(context, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity response) {
                String jsonStr = response.getContentAsString();
                HashMap<String, Object> result = JsonUtil.parseJsonFinal(jsonStr);
                String status = Tools.formatString(result.get(HttpUtil.STATUS));
                // Only a status equal to HttpUtil.SUCCEED changes data; any other status just
                // shows the server message.
                if (status.equals(HttpUtil.SUCCEED)) {
                    String msg = Tools.formatString(result.get(HttpUtil.MSG));
                    T.showToast(context, msg);
                    int hit_num = Tools.formatInt(map.get("hit_num"));
                    // The direction comes from the reply text: the like-succeeded message adds one
                    // and the like-cancelled message subtracts one, so a count of 5 becomes 6 or
                    // 4. Any other message leaves the count as it is.
                    if (!Tools.isNull(msg) && msg.equals("点赞成功")) {
                        hit_num = hit_num + 1;
                        map.put("hit_num", hit_num);
                    } else if (!Tools.isNull(msg) && msg.equals("取消点赞")) {
                        hit_num = hit_num - 1;
                        map.put("hit_num", hit_num);
                    }

                    // Redraws all rows so the changed map is bound again. The edited map is the
                    // same object held in list, so no copy is needed.
                    notifyDataSetChanged();

                } else {
                    T.showToast(context, Tools.formatString(result.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity response) {
                // A failed request leaves the count unchanged and only shows a network-error
                // toast.
                T.showToast(context, "网络错误");
            }

        });

        // The first ten digits of the current millisecond clock give the time in whole seconds;
        // for example, 1700000000123 becomes 1700000000.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        // A LinkedHashMap keeps the parameters in the order they are put.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The token is the MD5 of that seconds string joined with HttpUtil.KEY. The same time
        // value is sent alongside it, so the token and the time match.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        params.put("sid", sid);

        controller.getData(HttpUtil.shua_hit, params);
    }
}
