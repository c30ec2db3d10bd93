/*
 * Shows a list of ContactItemInterface entries, one row per entry, and uses the position as the
 * id. Each row's text comes from getDisplayInfo.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.pinyin_listview.ContactItemInterface;

import java.util.List;

/**
 * 城市列表的行；字母分组的表头由 StickyListHeadersListView 按 getItem 的排序键画出
 */
public class CityBaseAdapter extends BaseAdapter {
    private Context mContext;
    private List<ContactItemInterface> list;

    public CityBaseAdapter(Context mContext, List<ContactItemInterface> list) {
        this.mContext = mContext;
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
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.city_base_item, viewGroup, false);
        }
        ((TextView) view).setText(list.get(i).getDisplayInfo());
        return view;
    }
}
