/*
 * Binds a list of event rows, each a string-keyed map, to my_event_item views for a ListView,
 * reusing inflated rows through a Holder stored as the view tag. getView reads each field through
 * Tools helpers, sets the bottom bar and labels from is_member and status, and shows fallback text
 * or a fallback cover when a value is blank. It also wires two buttons per row to the onApply
 * callback given at construction. The list reference is shared with the caller and swapped by
 * setList.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;

public class MyEventAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String, Object>> list;
    /**
     * Receives both button actions from every row; it is invoked without a null check, so the
     * constructor must be given a non-null instance.
     */
    public MyEventAdapter.onApply onapply;

    public MyEventAdapter(Context context, List<HashMap<String, Object>> list, onApply onapply) {
        this.context = context;
        this.list = list;
        this.onapply = onapply;
    }

    /**
     * Callback contract: type 0 comes from the apply button of a row awaiting payment and carries
     * the event mid and fee; type 1 comes from the edit button and carries the mid with an empty
     * fee.
     */
    public interface onApply {
        void onBackApply(int type, String mid, String fee);
    }

    /**
     * Only replaces the reference; the caller must still call notifyDataSetChanged for the
     * ListView to rebind its rows.
     */
    public void setList(List<HashMap<String, Object>> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position boxed as an Integer, not the row map, so callers that need the data
        // must index the list themselves.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no recycled row is available: inflate once, look up every child
        // and cache them in the Holder so later binds skip findViewById.
        if (null == convertView) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.my_event_item, null);
            holder.iv_icon = convertView.findViewById(R.id.iv_icon);
            holder.tv_title = convertView.findViewById(R.id.tv_title);
            holder.tv_address = convertView.findViewById(R.id.tv_address);
            holder.tv_time = convertView.findViewById(R.id.tv_time);
            holder.tv_fee = convertView.findViewById(R.id.tv_fee);
            holder.tv_state = convertView.findViewById(R.id.tv_state);
            holder.rl_bottom = convertView.findViewById(R.id.rl_bottom);
            holder.tv_is_member = convertView.findViewById(R.id.tv_is_member);
            holder.tv_apply = convertView.findViewById(R.id.tv_apply);
            holder.tv_update_event = convertView.findViewById(R.id.tv_update_event);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final HashMap<String, Object> map = list.get(position);
        String title = Tools.formatString(map.get("title"));
        String fee = Tools.formatString(map.get("fee"));
        String city = Tools.formatString(map.get("city"));
        String open_time = Tools.formatString(map.get("open_time"));
        String path = Tools.formatString(map.get("cover"));
        final int status = Tools.formatInt(map.get("status"));        //活动进行状态
        final int is_member = Tools.formatInt(map.get("is_member"));        //成员审核状态
        // is_member picks the bottom bar look: 0 (under review) and 3 (rejected) show a gray bar
        // with the text label and hide the apply button; 1 (awaiting payment) and 2 (signed up)
        // show the themed bar and the apply button. Both visibilities are set in each case because
        // the view may be recycled from a row in another state.
        switch (is_member) {
            case 0:         //已申请未审核
                holder.rl_bottom.setBackgroundColor(context.getResources().getColor(R.color.gray_69));
                holder.tv_apply.setVisibility(View.INVISIBLE);
                holder.tv_is_member.setVisibility(View.VISIBLE);
                holder.tv_is_member.setText("审核中");
                break;
            case 1:         //待支付
                holder.rl_bottom.setBackgroundColor(context.getResources().getColor(R.color.color_bg));
                holder.tv_apply.setVisibility(View.VISIBLE);
                holder.tv_is_member.setVisibility(View.INVISIBLE);
                holder.tv_apply.setText("待支付");
                break;
            case 2:         //报名成功
                holder.rl_bottom.setBackgroundColor(context.getResources().getColor(R.color.color_bg));
                holder.tv_apply.setVisibility(View.VISIBLE);
                holder.tv_is_member.setVisibility(View.INVISIBLE);
                holder.tv_apply.setText("报名成功");
                break;
            case 3:         //未通过
                holder.rl_bottom.setBackgroundColor(context.getResources().getColor(R.color.gray_69));
                holder.tv_apply.setVisibility(View.INVISIBLE);
                holder.tv_is_member.setVisibility(View.VISIBLE);
                holder.tv_is_member.setText("未通过");
                break;
        }

        // status only changes the state label: 0 (not started) and 1 (in progress) use the theme
        // color, and 2 (ended) uses gray_f6.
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

        // Each text field is set in both branches so a recycled row never keeps the previous row's
        // value; a blank fee shows 0, and a blank city or time shows the unknown label.
        if (!Tools.isNull(title)) {
            holder.tv_title.setText(title);
        } else {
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
            holder.tv_time.setText(Tools.SubTime3(open_time));
        } else {
            holder.tv_time.setText("未知");
        }
        if (!Tools.isNull(path)) {
            // The cover is a relative path joined to the image root. override(320, 240)
            // makes Glide decode it at that size.
            Glide.with(context).load(HttpUtil.IMG_ROOT + path).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).override(320, 240).into(holder.iv_icon);
        } else {
            holder.iv_icon.setImageResource(R.mipmap.back_4b3);
        }

        // Listeners are replaced on every bind and capture this row's map and is_member, so a
        // recycled view reports the row it now shows. The apply button reacts only while is_member
        // is 1; in any other state the click does nothing.
        holder.tv_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (is_member == 1) {
                    // fee and mid are read from the map again at click time, so they reflect the
                    // map's contents when the button is pressed.
                    String fee = Tools.formatString(map.get("fee"));        //报名费
                    String mid = Tools.formatString(map.get("mid"));        //活动id
                    onapply.onBackApply(0, mid, fee);
                }
            }
        });

        holder.tv_update_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mid = Tools.formatString(map.get("mid"));        //活动id
                onapply.onBackApply(1, mid, "");
            }
        });
        return convertView;
    }

    /**
     * Child views of one inflated row, kept as that row's tag.
     */
    class Holder {
        ImageView iv_icon;
        TextView tv_title;
        TextView tv_address;
        TextView tv_time;
        TextView tv_state;
        TextView tv_fee;
        RelativeLayout rl_bottom;
        TextView tv_apply;
        TextView tv_is_member;
        TextView tv_update_event;
    }
}
