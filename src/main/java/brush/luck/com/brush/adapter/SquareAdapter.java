/*
 * Shows one image cell per map in the list. Each cell loads imgs_base_url + "/" + the map's "path"
 * through the shared ImageLoader, and a tap opens FriendsCircledDetails with the map's "sns_id".
 * setList and setImgs_base_url only replace fields and do not call notifyDataSetChanged.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.FriendsCircledDetails;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.tools.Tools;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 广场的图片格子：每条动态的第一张图，点开动态详情
 */
public class SquareAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, Object>> list;
    /**
     * Until setImgs_base_url is called, each URL is just "/" followed by the path.
     */
    private String imgs_base_url = "";

    public SquareAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    public void setList(List<HashMap<String, Object>> list) {
        this.list = list;
    }

    public void setImgs_base_url(String imgs_base_url) {
        this.imgs_base_url = imgs_base_url;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the map, so the data has to be read from the list itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The height is fixed at half the screen width, whatever the column width: a screen
            // 1080 pixels wide gives cells 540 pixels tall.
            iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, MyApplication.screenWidth / 2));
        }
        final HashMap<String, Object> map = list.get(position);
        ImageLoader.getInstance().displayImage(imgs_base_url + "/" + Tools.formatString(map.get("path")), iv,
                MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
        // A new listener is set on each bind and replaces the one from the cell's earlier
        // position, so a recycled cell opens the map it now shows.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FriendsCircledDetails.class);
                intent.putExtra("sns_id", Tools.formatString(map.get("sns_id")));
                context.startActivity(intent);
            }
        });
        return iv;
    }
}
