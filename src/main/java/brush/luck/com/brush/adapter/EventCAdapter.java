/*
 * Binds string-keyed maps to video_item rows that show a cover image, a title, a play count and a
 * comment count, and opens VideoPlayDetailsActivity when a row is tapped. getCount caps the list
 * at eight rows, so only the first eight maps are ever bound. Each bind resizes the image height
 * from the screen width, loads the avatar with Glide, and attaches a new click listener that reads
 * the same row map at tap time.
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
import brush.luck.com.brush.activity.VideoPlayDetailsActivity;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventCAdapter extends BaseAdapter {
    private Context context;
    /**
     * The empty list given here is replaced by the constructor argument, so the field holds
     * whatever the caller passes.
     */
    private List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();

    public EventCAdapter(Context context, List<HashMap<String,Object>> list) {
        this.context=context;
        this.list = list;
    }

    /**
     * Swaps the reference only; the list redraws after notifyDataSetChanged.
     */
    public void setList(List<HashMap<String, Object>> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // Shows at most eight rows: 5 maps give 5, while 12 maps give 8 and positions 8 to 11 are
        // never requested.
        if(list.size() <=8){
            return list.size();
        }else{
            return 8;
        }
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if ( convertView == null) {
            holder=new Holder();
            convertView= LayoutInflater.from(context).inflate(R.layout.video_item,null);
            holder.iv_image=(ImageView) convertView.findViewById(R.id.iv_image);
            holder.tv_title=(TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_play_num=(TextView) convertView.findViewById(R.id.tv_play_num);
            holder.tv_message_num=(TextView) convertView.findViewById(R.id.tv_message_num);
            convertView.setTag(holder);
        }else{
            holder=(Holder) convertView.getTag();
        }
        // Height of a 16:9 frame at full screen width, then halved. A screenWidth of 1080 gives
        // 1080*9/16 = 607 in integer division, and the image gets 303.
        int height = MyApplication.screenWidth * 9 / 16;
        // The returned LayoutParams object is changed in place; setLayoutParams is not called
        // afterwards.
        ViewGroup.LayoutParams params = holder.iv_image.getLayoutParams();
        params.height = height /2;

        final HashMap<String,Object> map = list.get(position);
        String title = Tools.formatString(map.get("title"));
        String avatar = Tools.formatString(map.get("avatar"));
        int play_num = Tools.formatInt(map.get("play_num"));
        int comment_num = Tools.formatInt(map.get("comment_num"));

        if (!Tools.isNull(title)) {
            holder.tv_title.setText(title);
        } else {
            holder.tv_title.setText("暂无标题");
        }
        if (!Tools.isNull(avatar)) {
            // Values starting with "http" load as given; others get the storage root prefixed.
            // The two branches request different decode sizes.
            if(avatar.startsWith("http")){
                Glide.with(context).load(avatar).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).
                        override(360, 360).into(holder.iv_image);
            }else {
                Glide.with(context).load(HttpUtil.IMG_ROOT + avatar).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).
                        override(320, 240).into(holder.iv_image);
            }
        } else {
            holder.iv_image.setImageResource(R.mipmap.back_4b3);
        }
        // Built as text so setText receives a CharSequence rather than an int, which it would read
        // as a resource id.
        holder.tv_play_num.setText(""+play_num);

        holder.tv_message_num.setText(""+comment_num);

        // A new listener is set on every bind and replaces the one from the view's previous row,
        // so a recycled view opens the map it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Values are read from the captured map at tap time, not at bind time.
                // VideoPlayDetailsActivity receives them under the keys videoId, title, content
                // and avatar.
                String video_id = Tools.formatString(map.get("video_id"));
                String title = Tools.formatString(map.get("title"));
                String content = Tools.formatString(map.get("content"));
                Bundle bundle = new Bundle();
                bundle.putString("videoId", video_id);
                bundle.putString("title", title);
                bundle.putString("content", content);
                bundle.putString("avatar", Tools.formatString(map.get("avatar")));
                intent.setClass(context,VideoPlayDetailsActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    class Holder{
       private ImageView iv_image;
        private TextView tv_title,tv_play_num,tv_message_num;
    }
}
