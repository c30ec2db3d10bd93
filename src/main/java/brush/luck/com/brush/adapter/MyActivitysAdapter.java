/*
 * Binds activity maps to about_activitys_item rows showing a cover, title, address, creation time
 * and join count, and opens ActivitysDetails with the row's aid and uid when a row is tapped. The
 * cover URL is built from each row's own img_path_url rather than a fixed root. Each of the five
 * displayed fields has a fixed fallback, so recycled rows never keep old text or images.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.ActivitysDetails;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.tools.Tools;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 活动列表适配器
 */
public class MyActivitysAdapter extends BaseAdapter {
    private Context context;

    /**
     * Held by reference; the caller's list is the one read on every bind.
     */
    private List<HashMap<String,Object>> list;
    public MyActivitysAdapter(Context context, List<HashMap<String,Object>> list) {
        this.context=context;
        this.list=list;
    }

    /**
     * Swaps the reference only; notifyDataSetChanged is needed before the list shows the new rows.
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
        // Returns the position, not the map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflates and caches views in a Holder for new rows; recycled rows read it from the tag.
        if ( convertView == null) {
            holder=new Holder();
            convertView= LayoutInflater.from(context).inflate(R.layout.about_activitys_item,null);
            holder.riv_avatar= (ImageView) convertView.findViewById(R.id.riv_avatar);
            holder.tv_title= (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_address= (TextView) convertView.findViewById(R.id.tv_address);
            holder.tv_number= (TextView) convertView.findViewById(R.id.tv_number);
            holder.tv_tm= (TextView) convertView.findViewById(R.id.tv_tm);
            convertView.setTag(holder);
        }else{
            holder=(Holder) convertView.getTag();
        }

        final HashMap<String,Object> map=list.get(position);
        String cover=Tools.formatString(map.get("cover"));
        String img_path_url=Tools.formatString(map.get("img_path_url"));

        String title=Tools.formatString(map.get("title"));
        String address=Tools.formatString(map.get("address"));
        String created_at=Tools.formatString(map.get("created_at"));
        String join_num=Tools.formatString(map.get("join_num"));

        if (!Tools.isNull(title)) {
            holder.tv_title.setText(title);
        } else {
            // "不详" is also the fallback for address and time, so each empty field still gets text
            // written.
            holder.tv_title.setText("不详");
        }
        if(!Tools.isNull(address)) {
            holder.tv_address.setText(address);
        }else{
            holder.tv_address.setText("不详");
        }

        if(!Tools.isNull(created_at)) {
            holder.tv_tm.setText(Tools.SubTime3(created_at));
        }else{
            holder.tv_tm.setText("不详");
        }

        if(!Tools.isNull(cover)){
            // The URL is the row's base, a slash and the cover, e.g. "base" and "c.png" give
            // "base/c.png". The leading "" only forces string concatenation.
            ImageLoader.getInstance().displayImage(
                    ""+img_path_url+"/"+cover, holder.riv_avatar,
                    MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
        }else{
            holder.riv_avatar.setImageResource(R.mipmap.back_4b3);
        }

        if (!Tools.isNull(join_num)) {
            holder.tv_number.setText(join_num);
        } else {
            // A missing join count shows "0" rather than blank.
            holder.tv_number.setText("0");
        }

        // A listener is set on every bind, capturing this row's map, so a recycled view opens the
        // activity it now displays.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                intent.setClass(context,ActivitysDetails.class);
                // aid and uid are read at tap time and passed to ActivitysDetails as strings.
                bundle.putString("aid", Tools.formatString(map.get("aid")));
                bundle.putString("uid", Tools.formatString(map.get("uid")));
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    class Holder{
        private ImageView riv_avatar;
        private TextView tv_title,tv_address,tv_number,tv_tm;
    }

}
