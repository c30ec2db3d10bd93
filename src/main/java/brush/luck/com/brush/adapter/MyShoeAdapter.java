/*
 * Shows roller-skate entries, each with a picture, a brand and a model title. Each row's views are
 * cached in a Holder stored as the view's tag, so a recycled row skips the findViewById calls.
 * setList only replaces the list reference; no refresh happens here.
 */
package brush.luck.com.brush.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.tools.Tools;

import java.util.HashMap;
import java.util.List;

/**
 * 我的轮滑鞋：图片、品牌、型号
 */
public class MyShoeAdapter extends BaseAdapter {
    private Context mContext;
    private List<HashMap<String, Object>> list;

    public MyShoeAdapter(Context mContext, List<HashMap<String, Object>> list) {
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
            view = LayoutInflater.from(mContext).inflate(R.layout.shoe_item, null);
            holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        HashMap<String, Object> map = list.get(i);
        String img_path = Tools.formatString(map.get("img_path"));
        if (!Tools.isNull(img_path)) {
            // The image url joins img_base_url, "/" and img_path, e.g. base "b" and path "s/1.jpg"
            // give "b/s/1.jpg".
            ImageLoader.getInstance().displayImage(Tools.formatString(map.get("img_base_url")) + "/" + img_path,
                    holder.iv_image, MyApplication.getInstance().getOptions(R.mipmap.back_4b3));
        } else {
            // The same placeholder also serves as the loader's default image, and setting it here
            // stops a recycled row from keeping an old picture.
            holder.iv_image.setImageResource(R.mipmap.back_4b3);
        }
        // The brand fills the name line and title fills the description line.
        holder.tv_name.setText(Tools.formatString(map.get("brand")));
        holder.tv_desc.setText(Tools.formatString(map.get("title")));
        return view;
    }

    /**
     * Created once per inflated row and read back through getTag after that.
     */
    class Holder {
        ImageView iv_image;
        TextView tv_name, tv_desc;
    }
}
