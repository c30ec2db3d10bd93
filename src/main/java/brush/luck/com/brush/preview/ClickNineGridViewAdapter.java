package brush.luck.com.brush.preview;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a NineGridView; a tap on one opens the photo viewer (PhotoActivity) on the
 * full-size pictures, at the tapped one.
 */
public class ClickNineGridViewAdapter {

    private final Context context;
    private final List<ImageInfo> imageInfo;

    public ClickNineGridViewAdapter(Context context, List<ImageInfo> imageInfo) {
        this.context = context;
        this.imageInfo = imageInfo;
    }

    public List<ImageInfo> getImageInfo() {
        return imageInfo;
    }

    public void onImageItemClick(int index) {
        ArrayList<String> imgs = new ArrayList<String>();
        for (ImageInfo info : imageInfo) {
            imgs.add(info.getBigImageUrl());
        }
        Intent intent = new Intent().setClassName(context, "brush.luck.com.brush.activity.PhotoActivity");
        intent.putExtra("imgs", imgs);
        intent.putExtra("Id", index);
        context.startActivity(intent);
    }
}
