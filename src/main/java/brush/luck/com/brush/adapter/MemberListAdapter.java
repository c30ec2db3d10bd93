/*
 * Binds member maps to about_fans_item rows: the rank badge comes from ustate, the name from
 * uname, and the avatar from uavatar joined to HttpUtil.IMG_ROOT. Holder caching and the badge
 * mapping follow the same pattern as the other user-list adapters. When the name is missing, this
 * adapter shows "未知" instead of leaving the field blank.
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

public class MemberListAdapter extends BaseAdapter {
    private Context context;

    private List<HashMap<String,Object>> list;
    public MemberListAdapter(Context context, List<HashMap<String,Object>> list) {
        this.context=context;
        this.list=list;
    }

    /**
     * Replaces the reference only; callers follow it with notifyDataSetChanged.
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
        // The boxed position stands as the item; the map is not returned.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflates once per new row and stores its views in a Holder tag; recycled rows skip the
        // lookups.
        if ( convertView == null) {
            holder=new Holder();
            convertView= LayoutInflater.from(context).inflate(R.layout.about_fans_item,null);
            holder.riv_avatar= (ImageView) convertView.findViewById(R.id.riv_avatar);
            holder.tv_name= (TextView) convertView.findViewById(R.id.tv_name);
            holder.iv_leven= (ImageView) convertView.findViewById(R.id.iv_leven);
            convertView.setTag(holder);
        }else{
            holder=(Holder) convertView.getTag();
        }
        HashMap<String,Object> map=list.get(position);
        String uname=Tools.formatString(map.get("uname"));
        String uavatar=Tools.formatString(map.get("uavatar"));
        String rank_state=Tools.formatString(map.get("ustate"));
        // "1", "2" and "3" pick the rank_daren, rank_mingxing and rank_dianpu badges. "0", a value
        // isNull accepts, and unknown values all hide it, so a recycled row never shows a stale
        // badge.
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
            holder.iv_leven.setVisibility(View.GONE);
        }
        if(!Tools.isNull(uname)) {
            holder.tv_name.setText(uname);
        }else{
            // The fallback text is always written, so a recycled row never keeps the prior
            // member's name.
            holder.tv_name.setText("未知");
        }
        // The avatar path is joined to the storage root. With none, brush_icon is set so the
        // recycled image is replaced.
        if(!Tools.isNull(uavatar)){
            ImageLoader.getInstance().displayImage(
                    HttpUtil.IMG_ROOT + uavatar, holder.riv_avatar,
                    MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
        }else{
            holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
        }

        return convertView;
    }
    class Holder{
        private ImageView riv_avatar,iv_leven;
        private TextView tv_name;
    }

}
