/*
 * Feeds a grid of up to nine picked images followed by an add-picture tile. Paths in the list are
 * shown in order, one per cell. While fewer than nine are held, getCount reserves one extra cell,
 * and isShowAddItem marks the cell whose position equals the list size as the add tile. getView
 * builds each cell anew. It loads remote paths through the image root and local paths from the
 * file system, and turns local images upright from their EXIF orientation once loading completes.
 */
package brush.luck.com.brush.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.photo.HttpPhotoUtil;
import brush.luck.com.brush.util.HttpUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ImageAlbumAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mDataList = new ArrayList<String>();
    private boolean isLoading = false;

    public ImageAlbumAdapter(Context context , List<String> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    class Holder {
        ImageView imageIv;
    }


    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setmDataList(List<String> mDataList) {
        this.mDataList = mDataList;
    }


    /**
     * A null list gives one cell, which is the add tile. Nine paths fill the grid with no add
     * tile. Fewer give one extra cell, so 3 paths give 4 cells.
     */
    @Override
    public int getCount() {
        if (mDataList == null) {
            return 1;
        }
        if (mDataList.size() == 9) {
            return 9;
        } else {
            return mDataList.size() + 1;
        }
    }

    //如果当前传过来的集合长度为9，返回当前集合的item索引，否则返回的索引  - 1
    @Override
    public Object getItem(int position) {
        // For a list of nine, positions map straight to paths. Otherwise position 0 gives null and
        // positions 1 to size return the path one before, so with 3 paths getItem(3) returns the
        // third path. Any other case returns null.
        if (mDataList != null) {
            if (mDataList.size() == 9) {
                return mDataList.get(position);
            } else if (position - 1 >= 0 && position <= mDataList.size()) {
                return mDataList.get(position - 1);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is never reused, which is why the
        // ViewHolder lint warning is suppressed.
        convertView = View.inflate(mContext,R.layout.item_publish,null);
        final ImageView imageIv = (ImageView) convertView.findViewById(R.id.item_grid_image);
        if (isShowAddItem(position)) { //如果是最后一个item，显示添加图片按钮
            imageIv.setImageResource(R.drawable.btn_add_pic);
            imageIv.setBackgroundResource(R.color.home_border_dark_gray);
        } else {
            // Reached only when position is not the list size, since that position is the add
            // tile; with 3 paths, positions 0 to 2 land here.
            final String path = mDataList.get(position);
            // Paths beginning with "1" are loaded from the image root. Any other path is
            // loaded as a local file.
            if (path.startsWith("1")){
                ImageLoader.getInstance().displayImage(HttpUtil.IMG_ROOT + path,imageIv,MyApplication.getInstance().getOptions(R.mipmap.brush_icon));
            }else {
                ImageLoader.getInstance().displayImage("file://"+path,imageIv,MyApplication.getInstance().getOptions(R.mipmap.default_error),new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The orientation is read from the local path, and the bitmap is rotated
                        // by that many degrees before it replaces the image the loader set.
                        Uri mUri = Uri.parse(path);
                        int degree = HttpPhotoUtil.getExifOrientation(mUri.getPath());
                        loadedImage = HttpPhotoUtil.rotateImageView(degree, loadedImage);
                        imageIv.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }

        }

        return convertView;
    }

    /**
     * 是否显示最后一个item
     *
     * @param position
     * @return
     */
    private boolean isShowAddItem(int position) {
        // A null list counts as empty, so position 0 is then the add tile. With nine paths no
        // position reaches 9, so no add tile appears.
        int size = mDataList == null ? 0 : mDataList.size();
        return position == size;
    }


}
