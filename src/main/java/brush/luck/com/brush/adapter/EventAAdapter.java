/*
 * Binds a list of event records to rows with a cover image, a title, a city, a start time, a fee
 * and a status. getView reuses a recycled row through the holder in its tag and otherwise inflates
 * event_a_item. It then writes each field, with fallback text for empty values. Cover images are
 * loaded with Glide rather than the image loader the other lists use, and the list is replaced
 * through setList and needs notifyDataSetChanged from the caller to redraw.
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
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;

public class EventAAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String, Object>> list;

    public EventAAdapter(Context context, List<HashMap<String, Object>> list) {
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
        // The position is returned, not the record.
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
            view = LayoutInflater.from(context).inflate(R.layout.event_a_item, null);
            holder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
            holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            holder.tv_fee = (TextView) view.findViewById(R.id.tv_fee);
            holder.tv_state = (TextView) view.findViewById(R.id.tv_state);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        HashMap<String, Object> map = list.get(i);
        String title = Tools.formatString(map.get("title"));
        String fee = Tools.formatString(map.get("fee"));
        String city = Tools.formatString(map.get("city"));
        String open_time = Tools.formatString(map.get("open_time"));
        String path = Tools.formatString(map.get("cover"));
        // status is read as an int so it can drive the switch below. The other fields stay strings
        // for Tools.isNull tests.
        int status = Tools.formatInt(map.get("status"));
        String base_url = Tools.formatString(map.get("base_url"));

        // Statuses 0 and 1 share color_bg, while 2 uses gray_f6 to mark ended events. Only these
        // three values change the label.
        switch (status) {
            case 0:
                holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                holder.tv_state.setText("未开始");
                break;
            case 1:
                holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                holder.tv_state.setText("进行中");
                break;
            case 2:
                holder.tv_state.setTextColor(context.getResources().getColor(R.color.gray_f6));
                holder.tv_state.setText("已结束");
                break;
        }

        if (!Tools.isNull(title)) {
            holder.tv_title.setText(title);
        } else {
            // An empty title clears the text, so a recycled row does not keep an earlier event's
            // title.
            holder.tv_title.setText("");
        }

        if (!Tools.isNull(fee)) {
            holder.tv_fee.setText(fee);
        } else {
            holder.tv_fee.setText("0");
        }

        if (!Tools.isNull(city)) {
            holder.tv_address.setText(city);
        } else {
            holder.tv_address.setText("未知");
        }

        if (!Tools.isNull(open_time)) {
            // A present open_time is reformatted by Tools.SubTime3, and city fills the address
            // line.
            holder.tv_time.setText(Tools.SubTime3(open_time));
        } else {
            holder.tv_time.setText("未知");
        }

        if (!Tools.isNull(path)) {
            // asBitmap loads a still image, and override decodes it at 320 by 240 pixels to keep
            // list memory low. DiskCacheStrategy.ALL keeps both the source and the resized copy on
            // disk for quick reloads while scrolling.
            Glide.with(context)
                    .load(HttpUtil.IMG_ROOT + path)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(320, 240)
                    .into(holder.iv_icon);
        } else {
            // With no cover path, the fallback image is set directly without going through Glide.
            holder.iv_icon.setImageResource(R.mipmap.back_4b3);
        }
        return view;
    }

    /**
     * Caches the six child views of a row.
     */
    class Holder {
        ImageView iv_icon;
        TextView tv_title;
        TextView tv_address;
        TextView tv_time;
        TextView tv_fee;
        TextView tv_state;
    }
}
