// Stand-in for the picture-selector library (com.luck.picture.lib.PictureSelectionModel): the picker's
// options; forResult picks from the pictures folder, crops or compresses as asked, and hands the result
// to the activity's onActivityResult on the main thread (RESULT_CANCELED when the folder has none).
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PictureSelectionModel {
    private final Activity activity;
    private final boolean camera;
    private int selectionMode = 2;
    private int maxSelectNum = 9;
    private boolean crop, compress, gif;
    private int aspectX, aspectY;

    PictureSelectionModel(Activity activity, boolean camera) {
        this.activity = activity;
        this.camera = camera;
    }

    public PictureSelectionModel selectionMode(int mode) {
        selectionMode = mode;
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enable) {
        crop = enable;
        return this;
    }

    /**
     * The drag, scale, rotate, free-style and grid options here and below are ignored, whereas the
     * library hands them to its interactive crop screen; cropping here is an automatic centred
     * cut.
     */
    public PictureSelectionModel isDragFrame(boolean drag) {
        return this;
    }

    public PictureSelectionModel scaleEnabled(boolean enabled) {
        return this;
    }

    public PictureSelectionModel rotateEnabled(boolean enabled) {
        return this;
    }

    public PictureSelectionModel freeStyleCropEnabled(boolean enabled) {
        return this;
    }

    public PictureSelectionModel showCropGrid(boolean show) {
        return this;
    }

    public PictureSelectionModel isGif(boolean showGif) {
        gif = showGif;
        return this;
    }

    public PictureSelectionModel withAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public PictureSelectionModel compress(boolean enable) {
        compress = enable;
        return this;
    }

    public PictureSelectionModel maxSelectNum(int max) {
        maxSelectNum = max;
        return this;
    }

    /**
     * Unlike the library, which starts its picker activity, no screen is shown: files come from a
     * folder at once, and the activity's onActivityResult is called by reflection from a task
     * posted to the main thread.
     */
    public void forResult(final int requestCode) {
        List<File> files = pictures();
        if (camera && !files.isEmpty()) {
            files = Collections.singletonList(Collections.max(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            }));
        }
        int max = selectionMode == PictureConfig.SINGLE ? 1 : maxSelectNum;
        ArrayList<LocalMedia> result = new ArrayList<LocalMedia>();
        for (File f : files) {
            if (result.size() >= max) break;
            LocalMedia media = new LocalMedia(f.getAbsolutePath());
            if (crop) media.setCutPath(write(f, "crop", true));
            if (compress) media.setCompressPath(write(f, "compress", false));
            result.add(media);
        }
        final int resultCode = result.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        final Intent data = result.isEmpty() ? null : new Intent().putExtra(PictureSelector.EXTRA_RESULT, result);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, requestCode, resultCode, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private List<File> pictures() {
        String dir = System.getProperty("brush.pictures",
                Environment.getExternalStorageDirectory() + "/DCIM");
        File[] all = new File(dir).listFiles();
        List<File> out = new ArrayList<File>();
        if (all == null) return out;
        Arrays.sort(all);
        for (File f : all) {
            String n = f.getName().toLowerCase();
            if (f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                    || n.endsWith(".webp") || n.endsWith(".bmp") || (gif && n.endsWith(".gif")))) {
                out.add(f);
            }
        }
        return out;
    }

    /** A cropped (to the aspect ratio, centred) or shrunk (longer side at most 1280) JPEG copy; null if unreadable. */
    private String write(File source, String kind, boolean cut) {
        // Compression here is a plain downscale to 1280 pixels and a JPEG re-encode, not the
        // library's own compressor.
        Bitmap b = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (b == null) return null;
        int w = b.getWidth(), h = b.getHeight();
        if (cut) {
            float ratio = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 1f;
            int cw = Math.min(w, Math.round(h * ratio));
            int ch = Math.min(h, Math.round(cw / ratio));
            b = Bitmap.createBitmap(b, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
        } else if (Math.max(w, h) > 1280) {
            float s = 1280f / Math.max(w, h);
            b = Bitmap.createScaledBitmap(b, Math.round(w * s), Math.round(h * s), true);
        }
        File out = new File(activity.getCacheDir(), kind + "_" + System.nanoTime() + ".jpg");
        try {
            OutputStream os = new FileOutputStream(out);
            try {
                b.compress(Bitmap.CompressFormat.JPEG, cut ? 90 : 80, os);
            } finally {
                os.close();
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
