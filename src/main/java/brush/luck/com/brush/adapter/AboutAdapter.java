/*
 * Feeds a list widget with one row per user record, each a map from field names to values, showing
 * a nickname, an avatar and an optional rank badge. The list is held by reference and replaced
 * with setList, and getCount reads its size on each call, so the owner must call
 * notifyDataSetChanged after swapping or changing it. getView inflates a row only when no recycled
 * view is offered; otherwise it reuses the view holder stored in the view's tag.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 关注与粉丝
 */
public class AboutAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each entry is read with the keys nickname, avatar_path and rank_state. The list must not be
     * null, because getCount calls size on it.
     */
    private List<HashMap<String, Object>> list;

    public AboutAdapter(Context context, List<HashMap<String, Object>> list) {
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
        // Returns the position itself rather than the row map, so callers that want the data must
        // index list directly.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        // Inflating and looking up the child views only for a new row, then caching them in the
        // tag, avoids repeated findViewById calls as the list scrolls.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.about_fans_item, null);
            holder.riv_avatar = (ImageView) view.findViewById(R.id.riv_avatar);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.iv_leven = (ImageView) view.findViewById(R.id.iv_leven);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        HashMap<String, Object> map = list.get(i);
        String uname = Tools.formatString(map.get("nickname"));
        String uavatar = Tools.formatString(map.get("avatar_path"));
        String rank_state = Tools.formatString(map.get("rank_state"));

        // Every branch sets the badge visibility, because a recycled row may still show the badge
        // of the user it displayed before. Codes 1, 2 and 3 pick three different badge images, and
        // 0, an empty value or any other value hides the badge.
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

        if (!Tools.isNull(uname)) {
            holder.tv_name.setText(uname);
        } else {
            // An empty nickname falls back to a fixed placeholder label, so a recycled view does
            // not keep the previous row's name.
            holder.tv_name.setText("未知");
        }

        // The avatar value is a relative path appended to the image root. brush_icon
        // serves as the loader's placeholder and also when no path is given.
        if (!Tools.isNull(uavatar)) {
            ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + uavatar, holder.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
        } else {
            holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
        }


        return view;
    }

    /**
     * Holds the row's child views so getView can rebind them without searching the layout again.
     */
    class Holder {
        ImageView riv_avatar;
        TextView tv_name;
        ImageView iv_leven;
    }
}
