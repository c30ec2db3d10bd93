/*
 * Builds each row in code, with no layout file: a centred TextView at size 16 (sp, the default
 * unit) in dark grey, filling the width. The row height is 48 dp turned into pixels by the screen
 * density, e.g. density 2.0 gives 96 px. A recycled view is cast straight back to TextView and
 * retitled.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a choice list inside a dialog: one centred text per string.
 */
public class DialogBaseAdapter extends BaseAdapter {

    private final Context context;
    private final String[] items;

    public DialogBaseAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This cast relies on the adapter only ever getting back views it created itself, which
        // are all TextViews.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16);
            tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (48 * context.getResources().getDisplayMetrics().density)));
        }
        tv.setText(items[position]);
        return tv;
    }
}
