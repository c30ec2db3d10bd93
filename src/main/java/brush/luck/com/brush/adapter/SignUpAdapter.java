/*
 * Shows a list of event items, one row each with the item name, its fee and the chosen age group.
 * The data is a list of maps keyed by project_name, fee, is_apply and isChecked. Rows are recycled
 * through a Holder kept in the view tag, and setList only replaces the list reference.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.tools.Tools;

import java.util.HashMap;
import java.util.List;

/**
 * 赛事报名的项目行：项目名、费用、所选年龄组（is_apply），选中（isChecked）的行高亮
 */
public class SignUpAdapter extends BaseAdapter {
    private Context mContext;
    private List<HashMap<String, Object>> list;

    public SignUpAdapter(Context mContext, List<HashMap<String, Object>> list) {
        this.mContext = mContext;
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
        return list.get(i);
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
            view = LayoutInflater.from(mContext).inflate(R.layout.sign_up_project_item, null);
            holder.tv_project = (TextView) view.findViewById(R.id.tv_project);
            holder.tv_fee = (TextView) view.findViewById(R.id.tv_fee);
            holder.tv_age = (TextView) view.findViewById(R.id.tv_age);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        HashMap<String, Object> map = list.get(i);
        holder.tv_project.setText(Tools.formatString(map.get("project_name")));
        // The fee text gets a yen sign in front, e.g. "120" is shown as "¥120".
        holder.tv_fee.setText("¥" + Tools.formatString(map.get("fee")));
        String age = Tools.formatString(map.get("is_apply"));
        // An empty is_apply shows the not_chosen string instead of an age group.
        holder.tv_age.setText(Tools.isNull(age) ? mContext.getString(R.string.not_chosen) : age);
        // The colour is set on every bind, red (E5 39 35) when isChecked and grey otherwise, so a
        // recycled row never keeps the previous row's colour.
        holder.tv_age.setTextColor(Tools.formatBoolean(map.get("isChecked")) ? Color.rgb(0xE5, 0x39, 0x35) : Color.GRAY);
        return view;
    }

    class Holder {
        TextView tv_project, tv_fee, tv_age;
    }
}
