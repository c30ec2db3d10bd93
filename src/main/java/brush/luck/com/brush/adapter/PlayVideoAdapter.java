/*
 * Binds video rows to play_item views through a Holder cached as the view tag, showing the
 * creation time, the title, a cover image and the play and comment counts. Covers load through
 * Glide at 360 by 360 with back_4b3 as the placeholder, and blank fields get fallback text or that
 * same image. setList swaps the backing list, and the caller must then notify the adapter.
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

public class PlayVideoAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String, Object>> list;

    public PlayVideoAdapter(Context context, List<HashMap<String, Object>> list) {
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
        // Returns the position rather than the row map.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (null == convertView) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.play_item, null);
            holder.tv_time = convertView.findViewById(R.id.tv_time);
            holder.iv_image = convertView.findViewById(R.id.iv_image);
            holder.tv_title = convertView.findViewById(R.id.tv_title);
            holder.tv_play_num = convertView.findViewById(R.id.tv_play_num);
            holder.tv_message_num = convertView.findViewById(R.id.tv_message_num);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        HashMap<String, Object> map = list.get(position);
        String title = Tools.formatString(map.get("title"));
        String avatar = Tools.formatString(map.get("avatar"));
        String time = Tools.formatString(map.get("created_at"));
        int play_num = Tools.formatInt(map.get("play_num"));
        int comment_num = Tools.formatInt(map.get("comment_num"));
        // A blank time clears the label so a recycled row shows no stale time; a blank title shows
        // the no-title text.
        if (!Tools.isNull(time)) {
            holder.tv_time.setText(Tools.SubTime3(time));
        } else {
            holder.tv_time.setText("");
        }
        if (!Tools.isNull(title)) {
            holder.tv_title.setText(title);
        } else {
            holder.tv_title.setText("暂无标题");
        }

        if (!Tools.isNull(avatar)) {
            // An avatar starting with http is loaded as given; any other value is joined to
            // HttpUtil.IMG_ROOT. Both paths cache on disk and decode at 360 by 360.
            if (avatar.startsWith("http")){
                Glide.with(context).load(avatar).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.back_4b3).override(360, 360).into(holder.iv_image);
            }else {

                Glide.with(context).load(HttpUtil.IMG_ROOT + avatar).asBitmap().placeholder(R.mipmap.back_4b3).diskCacheStrategy(DiskCacheStrategy.ALL).override(360, 360).into(holder.iv_image);
            }
        } else {
            // A row with no avatar gets back_4b3 instead of the recycled view's image, and the
            // recycled view's pending load is cancelled so it cannot replace it.
            Glide.clear(holder.iv_image);
            holder.iv_image.setImageResource(R.mipmap.back_4b3);
        }
        // The formatInt counts become text by concatenation with an empty string, so 12 shows as
        // "12".
        holder.tv_play_num.setText(play_num + "");
        holder.tv_message_num.setText(comment_num + "");
        return convertView;
    }

    /**
     * Child views of one inflated row, kept as that row's tag.
     */
    class Holder {
        TextView tv_time;
        TextView tv_title;
        TextView tv_play_num;
        TextView tv_message_num;
        ImageView iv_image;
    }
}
