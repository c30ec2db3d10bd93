/*
 * Binds user maps to the same ll_event_main layout as HitsListViewAdapter but reads the keys
 * avatar_path, name and ustate. Each bind sets the rank badge first, then the avatar, then the
 * name, writing every view so recycled rows carry nothing over. Callers replace data with setList
 * and must then notify the list themselves.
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
import brush.luck.com.brush.roundimageview.RoundedImageView;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class HorizontalListViewAdapter extends BaseAdapter {
    private Context context;

    private List<HashMap<String,Object>> list;
    public HorizontalListViewAdapter(Context context, List<HashMap<String,Object>> list) {
        this.context=context;
        this.list=list;
    }

    /**
     * Stores the new reference only; the list does not redraw until notifyDataSetChanged is
     * called.
     */
    public void setList(List<HashMap<String, Object>> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the map, so getItem cannot be used to fetch row data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A new row inflates the layout and caches its three views in a Holder; a recycled one
        // reads the Holder from its tag.
        if ( convertView == null) {
            holder=new Holder();
            convertView= LayoutInflater.from(context).inflate(R.layout.ll_event_main,null);
            holder.iv_icon= (RoundedImageView) convertView.findViewById(R.id.riv_avatar);
            holder.tv_name= (TextView) convertView.findViewById(R.id.tv_name);
            holder.iv_leven= (ImageView) convertView.findViewById(R.id.iv_leven);
            convertView.setTag(holder);
        }else{
            holder=(Holder) convertView.getTag();
        }
        HashMap<String,Object> map=list.get(position);
        String avatar_path=Tools.formatString(map.get("avatar_path"));
        String name=Tools.formatString(map.get("name"));
        String rank_state=Tools.formatString(map.get("ustate"));

        // Maps ustate to a badge: "1" gives rank_daren, "2" gives rank_mingxing and "3" gives
        // rank_dianpu. "0", a value isNull accepts, or any other text hides the badge.
        if(!Tools.isNull(rank_state) && rank_state.equals("0")){
            holder.iv_leven.setVisibility(View.GONE);
        }else if(!Tools.isNull(rank_state)&& rank_state.equals("1")){
            holder.iv_leven.setVisibility(View.VISIBLE);
            holder.iv_leven.setImageResource(R.mipmap.rank_daren);
        }else if(!Tools.isNull(rank_state)&& rank_state.equals("2")){
            holder.iv_leven.setVisibility(View.VISIBLE);
            holder.iv_leven.setImageResource(R.mipmap.rank_mingxing);
        }else if(!Tools.isNull(rank_state)&& rank_state.equals("3")){
            holder.iv_leven.setVisibility(View.VISIBLE);
            holder.iv_leven.setImageResource(R.mipmap.rank_dianpu);
        }else{
            // Hiding here, rather than skipping, clears a badge shown by the row this view last
            // held.
            holder.iv_leven.setVisibility(View.GONE);
        }

        // The avatar path is relative to the storage root. An empty path falls back to
        // brush_icon.
        if(!Tools.isNull(avatar_path)){
            ImageLoader.getInstance().displayImage(
                    HttpUtil.IMG_ROOT + avatar_path, holder.iv_icon,
                    MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
        }else{
            holder.iv_icon.setImageResource(R.mipmap.brush_icon);
        }
        if(!Tools.isNull(name)) {
            holder.tv_name.setText(name);
        }else{
            // An empty name is written explicitly so a recycled row does not keep the previous
            // name.
            holder.tv_name.setText("");
        }

        return convertView;
    }

    class Holder{
       private RoundedImageView iv_icon;
        private TextView  tv_name;
        private ImageView iv_leven;
    }
}
