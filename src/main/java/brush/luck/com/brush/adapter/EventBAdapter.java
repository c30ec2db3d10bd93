/*
 * Binds a list of string-keyed maps to rows of the event_b_item layout, which holds two
 * alternative sections, ll_news and ll_video, one shown and one hidden per row. The type string
 * set through setType picks the section for every row at once. "0" fills iv_icon, tv_name,
 * tv_number and tv_time from cover, title, view_num, created_at and img_path_url. Any other value
 * fills iv_image, tv_title, tv_play_num, tv_message_num and tv_time from title, avatar,
 * created_at, play_num and comment_num. Rows are recycled through a Holder stored as the view tag.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;

public class EventBAdapter extends BaseAdapter {
    private Context context;

    /**
     * Chosen once for the whole adapter, not per row. getView calls equals on it, so setType must
     * run before the first row is drawn.
     */
    private String type;
    /**
     * Held by reference, not copied. Each map is one row, read by key through Tools.formatString
     * or Tools.formatInt.
     */
    private List<HashMap<String,Object>> list;
    public EventBAdapter(Context context, List<HashMap<String,Object>> list) {
        this.context=context;
        this.list=list;
    }

    /**
     * A new type applies only to rows bound afterwards; rows already on screen keep their section
     * until the list redraws them.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Replaces the reference only and does not call notifyDataSetChanged, so the list keeps
     * showing the old rows until the caller does.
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
        // Returns the position boxed as an Integer, not the row map; callers that want the data
        // index list themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no row is free for reuse, so the layout is inflated and its
        // child views are cached in a Holder set as the tag. Reused rows read the Holder back and
        // skip every findViewById.
        if ( convertView == null) {
            holder=new Holder();
            convertView= LayoutInflater.from(context).inflate(R.layout.event_b_item,null);

            holder.iv_icon= (ImageView) convertView.findViewById(R.id.riv_avatar);
            holder.tv_name= (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_time= (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_number= (TextView) convertView.findViewById(R.id.tv_number);
            holder.ll_video = (LinearLayout)convertView.findViewById(R.id.ll_video);
            holder.ll_news = (LinearLayout)convertView.findViewById(R.id.ll_news);
            holder.tv_time1= (TextView) convertView.findViewById(R.id.tv_time1);
            holder.iv_image = (ImageView)convertView.findViewById(R.id.iv_image);
            holder.tv_title= (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_play_num = (TextView)convertView.findViewById(R.id.tv_play_num);
            holder.tv_message_num = (TextView)convertView.findViewById(R.id.tv_message_num);
            convertView.setTag(holder);
        }else{
            holder=(Holder) convertView.getTag();
        }
        final HashMap<String,Object> map=list.get(position);

        // Only the exact string "0" selects this branch; "1" or any other value falls to the else
        // branch.
        if(type.equals("0")) {//表示新闻类
            final String cover = Tools.formatString(map.get("cover"));
            // Both visibilities are set on every bind, because a recycled row may come from the
            // other branch with the opposite section showing.
            holder.ll_news.setVisibility(View.VISIBLE);
            holder.ll_video.setVisibility(View.GONE);
            String title = Tools.formatString(map.get("title"));
            String created_at = Tools.formatString(map.get("created_at"));
            String img_path_url = Tools.formatString(map.get("img_path_url"));
            String view_num = Tools.formatString(map.get("view_num"));

            if (!Tools.isNull(cover)) {
                // Joined with a slash from the row's own base, e.g. img_path_url "base" and cover
                // "a.jpg" give "base/a.jpg". HttpUtil.IMG_ROOT is not used in this branch.
                String path = img_path_url + "/" + cover;
                Glide.with(context).load(path).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).
                        override(320, 240).into(holder.iv_icon);

            } else {
                // Setting the fallback replaces whatever image a recycled row last showed.
                holder.iv_icon.setImageResource(R.mipmap.back_4b3);
            }
            if (!Tools.isNull(title)) {
                holder.tv_name.setText(title);
            } else {
                holder.tv_name.setText("未知");
            }
            if (!Tools.isNull(view_num)) {
                holder.tv_number.setText(view_num + "浏览");
            } else {
                // A missing count still shows the suffix, as "0浏览", instead of leaving the view
                // blank.
                holder.tv_number.setText("0浏览");
            }
            if(!Tools.isNull(created_at)) {
                holder.tv_time.setText(Tools.SubTime3(created_at));
            }else{
                holder.tv_time.setText("未知");
            }
        }else{//表示视频类
            // The video branch writes tv_time too, so that view serves both branches. Its fallback
            // here is an empty string, unlike the news branch's "未知".
            holder.ll_news.setVisibility(View.GONE);
            holder.ll_video.setVisibility(View.VISIBLE);
            String title = Tools.formatString(map.get("title"));
            String avatar = Tools.formatString(map.get("avatar"));
            String created_at = Tools.formatString(map.get("created_at"));

            int play_num = Tools.formatInt(map.get("play_num"));
            int comment_num = Tools.formatInt(map.get("comment_num"));

            if(!Tools.isNull(created_at)) {
                holder.tv_time.setText(Tools.SubTime3(created_at));
            }else{
                holder.tv_time.setText("");
            }

            if (!Tools.isNull(title)) {
                holder.tv_title.setText(title);
            } else {
                holder.tv_title.setText("暂无标题");
            }
            if (!Tools.isNull(avatar)) {
                // Values starting with "http" load as given. Anything else is treated as a path
                // under the storage root.
                if(avatar.startsWith("http")){
                    Glide.with(context).load(avatar).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).
                            override(320, 240).into(holder.iv_image);
                }else {
                    Glide.with(context).load(HttpUtil.IMG_ROOT + avatar).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).
                            override(320, 240).into(holder.iv_image);
                }
            } else {
                holder.iv_image.setImageResource(R.mipmap.back_4b3);
            }
            // Concatenating with "" hands setText a CharSequence. Passing the int directly would
            // pick the resource-id overload, so 12 would be looked up as a string resource.
            holder.tv_play_num.setText(""+play_num);

            holder.tv_message_num.setText(""+comment_num);
        }

        return convertView;
    }

    class Holder{
       private ImageView iv_icon;
        private TextView tv_name,tv_time,tv_number;

       private ImageView iv_image;
       private TextView tv_title,tv_play_num,tv_message_num,tv_time1;

        private LinearLayout ll_video,ll_news;
    }

}
