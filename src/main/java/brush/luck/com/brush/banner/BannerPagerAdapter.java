/*
 * Supplies image pages for an endlessly looping banner. A non-empty list reports Integer.MAX_VALUE
 * pages, and each page position is folded back onto the real list by modulo, so the pager can keep
 * moving forward. getActualCount gives the real size to callers that need it. flag picks which map
 * key holds the image path, and clicks report the folded index to the registered listener.
 */
package brush.luck.com.brush.banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;

/**
 * 轮播适配器
 */
public class BannerPagerAdapter extends RecyclingPagerAdapter {

    private Context mContext;
    /**
     * Any value other than 0 or 1 leaves the path empty, so only the image root itself is
     * requested.
     */
    private int flag = 0;//0.使用img_path
                        //1.使用cover
    private List<HashMap<String, Object>> mImageUrlList;//轮播集合

    /**
     * 轮播监听
     */
    public interface OnBannerClickListener {
        void onBannerClickListener(int position);//点击
        void setBannerHeight(int x , int y);
    }
    private OnBannerClickListener mOnBannerClickListener;

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param list 集合
     */
    public BannerPagerAdapter(Context context, List<HashMap<String, Object>> list) {
        this.mContext = context;
        this.mImageUrlList = list;
        init();
    }

    /**
     * This only replaces the reference; the pager is not notified here.
     */
    public void setmImageUrlList(List<HashMap<String, Object>> mImageUrlList) {
        this.mImageUrlList = mImageUrlList;
    }

    private void init() {
    }

    @Override
    public int getCount() {
        // An empty list gives no pages. Otherwise the count is effectively unbounded, so scrolling
        // never reaches an end.
        return mImageUrlList.size() == 0 ? 0 : Integer.MAX_VALUE;
    }

    private int getPosition(int position) {
        // Maps a virtual page to a list index: with 3 images, page 7 shows image 1. The list must
        // not be empty when this is called.
        return position % mImageUrlList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {

        ViewHolder holder ;

        // Recycled views carry their holder in the tag, so findViewById runs only when a view is
        // first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ac_home_viewpage, container, false);

            holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String img_path  = "";
        switch (flag){
            case 0:
                img_path = Tools.formatString(mImageUrlList.get(getPosition(position)).get("img_path"));
                break;
            case 1:
                img_path = Tools.formatString(mImageUrlList.get(getPosition(position)).get("cover"));
                break;
        }

        // Images come from the image root, are cached on disk in every form and are decoded at
        // 720x480.
        Glide.with(mContext).load(HttpUtil.IMG_ROOT + img_path).diskCacheStrategy(
                DiskCacheStrategy.ALL).override(720,480).into(holder.imageView);

        // position is copied to a final local so the click callback can fold it to a list index
        // when pressed.
        final int index = position;
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBannerClickListener != null) {
                    mOnBannerClickListener.onBannerClickListener(getPosition(index));
                }
            }
        });

        return convertView;
    }

    public int getActualCount() {
        return mImageUrlList.size();
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        this.mOnBannerClickListener = listener;
    }

    private static class ViewHolder {
        ImageView imageView;
    }
}
