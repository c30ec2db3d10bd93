/*
 * Binds shop rows, each a string-keyed map, to shop_item views, caching the children in a Holder
 * set as the view tag. getView shows the avatar, the name, city plus address, the review state and
 * the distance from the position held in MyApplication. Blank fields get fallback text or a
 * fallback icon. setList swaps the backing list, after which the caller must notify the adapter.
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

import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

public class MyShopAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String,Object>> list;

    public MyShopAdapter(Context context, List<HashMap<String,Object>> list) {
        this.context = context;
        this.list = list;
    }

    public void setList(List<HashMap<String,Object>> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the row map.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder ;
        // Inflate and look up children only when no recycled view is supplied; otherwise reuse the
        // Holder stored in its tag.
        if (null ==convertView){
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.shop_item,null);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_content = convertView.findViewById(R.id.tv_content);
            holder.tv_min = convertView.findViewById(R.id.tv_min);
            holder.riv_avatar = convertView.findViewById(R.id.riv_avatar);
            holder.tv_state = convertView.findViewById(R.id.tv_state);
            convertView.setTag(holder);
        }else {
            holder = (Holder) convertView.getTag();
        }

        HashMap<String,Object> map = list.get(position);
        String logo = Tools.formatString(map.get("uavatar"));
        String title = Tools.formatString(map.get("title"));
        String address = Tools.formatString(map.get("address"));
        String city_cn = Tools.formatString(map.get("city_cn"));
        String img_path_url = Tools.formatString(map.get("img_path_url"));
        // The avatar URL is img_path_url, a slash, then uavatar, so "base" and "x.png" give
        // "base/x.png"; only uavatar is checked for blank.
        if(!Tools.isNull(logo)){
            ImageLoader.getInstance().displayImage(img_path_url+"/"+logo,holder.riv_avatar);
        }else {
            holder.riv_avatar.setImageResource(R.mipmap.brush_icon);
        }
        if (!Tools.isNull(title)){
            holder.tv_name.setText(title);
        }else {
            holder.tv_name.setText("暂无");
        }
        // Whether an address is present decides this line; city_cn is prefixed with no separator,
        // and a blank address hides the city as well.
        if (!Tools.isNull(address)){
            holder.tv_content.setText(city_cn+address);
        }else {
            holder.tv_content.setText("暂无位置信息");
        }
        String lat = Tools.formatString(map.get("lat"));
        String lng = Tools.formatString(map.get("lng"));
        int state = Tools.formatInt(map.get("state"));
        // state 0 (under review) and 1 (approved) use the theme color, and 2 (rejected) uses
        // color_85.
        switch (state){
            case 0:
                holder.tv_state.setText("审核中");
                holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                break;
            case 1:
                holder.tv_state.setText("审核通过");
                holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_bg));
                break;
            case 2:
                holder.tv_state.setText("审核不通过");
                holder.tv_state.setTextColor(context.getResources().getColor(R.color.color_85));
                break;
        }
        // Distance needs both coordinates; the current position is passed longitude first,
        // followed by the row's longitude and latitude.
        if(!Tools.isNull(lat)&&!Tools.isNull(lng)){
            double la = Double.parseDouble(lat);
            double ln = Double.parseDouble(lng);
            double distance = Tools.getDistance(MyApplication.lng, MyApplication.lat, ln, la);
            // Results above 1000 are treated as metres and shown in km, rounded half-up to two
            // places: 2345.678 gives 2.35km, 850.5 gives 850.50m, and exactly 1000 stays 1000.00m.
            if(distance>1000){
                distance = distance/1000;
                BigDecimal bigDecimal=new BigDecimal(distance);
                bigDecimal= bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP);
                holder.tv_min.setText(bigDecimal+"km");
            }else{
                BigDecimal bigDecimal=new BigDecimal(distance);
                bigDecimal= bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP);
                holder.tv_min.setText(bigDecimal+"m");
            }
        }else{
            holder.tv_min.setText("不详");
        }

        return convertView;
    }

    /**
     * Child views of one inflated row, kept as that row's tag.
     */
    class Holder{
        TextView tv_name;
        TextView tv_content;
        TextView tv_min;
        ImageView riv_avatar;
        TextView tv_state;
    }
}
