/*
 * Shows a list of run records, one row per map, with the creation time, an avatar, the distance,
 * the duration and the pace. getView inflates a row only when no recycled view is given, keeps its
 * child views in a holder stored as the view's tag, and writes every field on each bind. Each
 * field with an empty value gets a fixed default text, so a recycled row does not keep a previous
 * record's values. The list reference is replaced through setList, after which the owner must call
 * notifyDataSetChanged.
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

public class BrushAAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String, Object>> list;

    public BrushAAdapter(Context context, List<HashMap<String, Object>> list) {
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
        // Yields the position, not the map at that position.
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
            view = LayoutInflater.from(context).inflate(R.layout.brush_b_son_item, null);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            holder.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
            holder.tv_duration = (TextView) view.findViewById(R.id.tv_duration);
            holder.tv_pace = (TextView) view.findViewById(R.id.tv_pace);
            holder.riv_avatar = (ImageView) view.findViewById(R.id.riv_avatar);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        HashMap<String, Object> map = list.get(i);
        String created_at = Tools.formatString(map.get("created_at"));
        // The avatar comes from the uavatar key and is a path appended to HttpUtil.IMG_ROOT.
        // brush_icon is both the loading placeholder and the image shown when no path is given.
        String img = Tools.formatString(map.get("uavatar"));
        String distance = Tools.formatString(map.get("distance"));
        String duration = Tools.formatString(map.get("duration"));
        String pace = Tools.formatString(map.get("pace"));

        if (!Tools.isNull(created_at)) {
            // created_at is passed through Tools.SubTime3 before display; when it is empty, a
            // fixed date string is shown instead.
            holder.tv_time.setText(Tools.SubTime3(created_at));
        } else {
            holder.tv_time.setText("1970-01-1");
        }

        if (!Tools.isNull(img)) {
            ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + img, holder.riv_avatar, MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
        } else {
            holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
        }

        if (!Tools.isNull(distance)) {
            // distance, duration and pace are shown exactly as stored, with no unit added. Only
            // their empty case gets a preset text; for example, an empty duration shows 00:00:00.
            holder.tv_distance.setText(distance);
        } else {
            holder.tv_distance.setText("0");
        }


        if (!Tools.isNull(duration)) {
            holder.tv_duration.setText(duration);
        } else {
            holder.tv_duration.setText("00:00:00");
        }

        if (!Tools.isNull(pace)) {
            holder.tv_pace.setText(pace);
        } else {
            holder.tv_pace.setText("0'0");
        }

        return view;

    }

    /**
     * Caches the row's five child views between binds.
     */
    class Holder {
        TextView tv_time;
        ImageView riv_avatar;
        TextView tv_distance;
        TextView tv_duration;
        TextView tv_pace;

    }
}
