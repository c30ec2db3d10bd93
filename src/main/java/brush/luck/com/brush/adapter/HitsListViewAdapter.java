/*
 * Binds user maps to ll_event_main rows that show a round avatar, a name and a rank badge, reading
 * the keys uavatar, uname and ustate. Rows are recycled through a Holder kept as the view tag, and
 * every view is written on each bind so nothing from a previous row remains. The avatar is loaded
 * through Universal Image Loader using display options from the application's getOptions.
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

public class HitsListViewAdapter extends BaseAdapter {
    private Context context;

    private List<HashMap<String,Object>> list;
    public HitsListViewAdapter(Context context, List<HashMap<String,Object>> list) {
        this.context=context;
        this.list=list;
    }

    /**
     * Replaces the reference only; notifyDataSetChanged must follow for the list to redraw.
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
        // The item is the boxed position itself; the row map is reached through list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflates the layout and caches its child views once per new row; a recycled view hands
        // back its Holder from the tag.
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
        String avatar_path=Tools.formatString(map.get("uavatar"));
        String name=Tools.formatString(map.get("uname"));
        String rank_state=Tools.formatString(map.get("ustate"));

        // The avatar is always joined to the storage root. With no avatar the default icon is
        // set, so a recycled row shows no stale picture.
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
            // Cleared to an empty string rather than left alone, since a recycled row would
            // otherwise keep the previous user's name.
            holder.tv_name.setText("");
        }
        // ustate "1", "2" and "3" show the rank_daren, rank_mingxing and rank_dianpu badges. "0",
        // a value isNull accepts, or any other string hides the badge. Each test calls isNull
        // before equals.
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
            // Set to GONE explicitly, so a badge left on a recycled row disappears.
            holder.iv_leven.setVisibility(View.GONE);
        }

        return convertView;
    }

    class Holder{
       private RoundedImageView iv_icon;
        private TextView  tv_name;
        private ImageView iv_leven;
    }
}
