/*
 * Shows signed-up members, each with an avatar, a name and an optional rank badge. The data is a
 * list of maps keyed by avatar_path, name and ustate. setList only swaps the list reference and
 * does not refresh the view by itself.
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

/**
 * 活动报名人员：头像、姓名、身份标识
 */
public class MemberAdapter extends BaseAdapter {
    /**
     * Indexed by ustate. Slot 0 holds 0 and is never used, because only ustate 1 to 3 reach the
     * lookup.
     */
    private static final int[] RANKS = {0, R.mipmap.rank_daren, R.mipmap.rank_mingxing, R.mipmap.rank_dianpu};
    private Context context;
    private List<HashMap<String, Object>> list;

    public MemberAdapter(Context context, List<HashMap<String, Object>> list) {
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
    public Object getItem(int position) {
        // Returns the position itself, not the member map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.about_fans_item, null);
        // The views are looked up on every call, since no holder is kept.
        ImageView riv_avatar = (ImageView) convertView.findViewById(R.id.riv_avatar);
        ImageView iv_leven = (ImageView) convertView.findViewById(R.id.iv_leven);
        HashMap<String, Object> map = list.get(position);
        String avatar = Tools.formatString(map.get("avatar_path"));
        int ustate = Tools.formatInt(map.get("ustate"));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(Tools.formatString(map.get("name")));
        if (!Tools.isNull(avatar))
            ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + avatar, riv_avatar,
                    MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
        else
            riv_avatar.setImageResource(R.mipmap.brush_icon);
        // The badge shows only for ustate 1 to 3, e.g. ustate 2 picks RANKS[2]; 0, a negative
        // value or 4 hides it. The same range check guards the array index.
        iv_leven.setVisibility(ustate >= 1 && ustate <= 3 ? View.VISIBLE : View.GONE);
        if (ustate >= 1 && ustate <= 3)
            iv_leven.setImageResource(RANKS[ustate]);
        return convertView;
    }
}
