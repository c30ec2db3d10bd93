/*
 * Binds a list of nearby activity records to rows showing a cover image, a title, an address, a
 * start time, a participant count and a status label. Each record is a map keyed by field name,
 * and getView reads it through Tools helpers that turn raw values into strings or ints before
 * display. Rows are recycled through a holder kept in the view's tag, so each field is written
 * again on every bind. The list reference is swapped with setList, and redraw depends on the
 * caller invoking notifyDataSetChanged.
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
 * 附近刷活动
 */
public class ActivityNearAdapter extends BaseAdapter {

    private List<HashMap<String, Object>> list;
    private Context context;

    public ActivityNearAdapter(List<HashMap<String, Object>> list, Context context) {
        this.list = list;
        this.context = context;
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
        // The position is returned instead of the record, so callers index list to reach the data.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        // Only a fresh row is inflated and searched for its children; a reused row gets its holder
        // back from the tag.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.about_activitys_item, null);
            holder.tv_number = (TextView) view.findViewById(R.id.tv_number);
            holder.riv_avatar = (ImageView) view.findViewById(R.id.riv_avatar);
            holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
            holder.tv_tm = (TextView) view.findViewById(R.id.tv_tm);
            holder.tv_state = (TextView) view.findViewById(R.id.tv_state);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        HashMap<String, Object> map = list.get(i);
        String cover = Tools.formatString(map.get("cover"));
        String title = Tools.formatString(map.get("title"));
        String address = Tools.formatString(map.get("address"));
        // status and join_num are read as ints through Tools.formatInt. The other fields stay
        // strings so that emptiness can be tested with Tools.isNull.
        int status = Tools.formatInt(map.get("status"));
        String open_time = Tools.formatString(map.get("open_time"));
        int join_num = Tools.formatInt(map.get("join_num"));

        // The count goes through String.valueOf because setText with a bare int would be taken as
        // a string resource id.
        holder.tv_number.setText(String.valueOf(join_num));

        if (!Tools.isNull(title)) {
            holder.tv_title.setText(title);
        } else {
            holder.tv_title.setText("不详");
        }

        if (!Tools.isNull(address)) {
            holder.tv_address.setText(address);
        } else {
            holder.tv_address.setText("不详");
        }

        // A present open_time is reformatted by Tools.SubTime3 before display. An empty one shows
        // the same fallback label as an empty title or address.
        if (!Tools.isNull(open_time)) {
            holder.tv_tm.setText(Tools.SubTime3(open_time));
        } else {
            holder.tv_tm.setText("不详");
        }

        // The cover is a relative path on the image root. back_4b3 is both the loading
        // placeholder and the image shown when the path is empty.
        if (!Tools.isNull(cover)) {
            ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + cover, holder.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
        } else {
            holder.riv_avatar.setImageResource(R.mipmap.back_4b3);
        }

        // Statuses 0 and 1 share one text color and 2 uses another, so finished activities stand
        // apart from pending or running ones. Only the values 0, 1 and 2 set the label.
        switch (status) {
            case 0:
                holder.tv_state.setText("未开始");
                holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                break;
            case 1:
                holder.tv_state.setText("进行中");
                holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                break;
            case 2:
                holder.tv_state.setText("已结束");
                holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_85));
                break;
        }

        return view;
    }

    /**
     * Caches the six child views of a row so that rebinding needs no layout search.
     */
    class Holder {
        TextView tv_number;
        ImageView riv_avatar;
        TextView tv_title;
        TextView tv_address;
        TextView tv_tm;
        TextView tv_state;
    }
}
