/*
 * Shared base for the app's screens: onCreate prepares the context, the userInfo and hintTime
 * preferences with an editor, and a progress dialog that subclasses show and hide by sending
 * SHOW_DIALOG or CLOSE_DIALOG to ac_mHandler. It also offers intent helpers for starting screens
 * and for taking, picking and square-cropping photos, each returning under its own request code.
 */
package brush.luck.com.brush.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;

import brush.luck.com.brush.R;
import brush.luck.com.brush.customview.ShowProgressDialog;
import brush.luck.com.library.SlidrConfig;

/**
 * Activity的基类：用户信息、加载框（ac_mHandler 0 显示 1 关闭）、跳转、拍照/相册/裁剪
 */
public class BaseActivity extends Activity {
    /**
     * Message codes for ac_mHandler, separate from the request codes below even where the values
     * repeat.
     */
    public static final int SHOW_DIALOG = 0;
    public static final int CLOSE_DIALOG = 1;
    /** 拍照、相册、裁剪的请求码 */
    public static final int TAKE_PHOTO = 0;
    public static final int SELECT_PHOTO = 1;
    public static final int CROP_PHOTO = 3;

    public Context mContext;
    public SharedPreferences sp;
    /**
     * One editor shared with the subclass; changes reach storage only after a commit or apply.
     */
    public SharedPreferences.Editor edit;
    public SharedPreferences hintTime;
    protected SlidrConfig mConfig = new SlidrConfig.Builder().edge(true).build();
    public Uri mImageCaptureUri;
    private ShowProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        edit = sp.edit();
        hintTime = getSharedPreferences("hintTime", MODE_PRIVATE);
        // Created here, so messages to ac_mHandler are only handled correctly after super.onCreate
        // has run.
        dialog = new ShowProgressDialog(this, R.style.progress_dialog, getString(R.string.progress_msg));
    }

    /**
     * Created with the activity on the main thread, so network callbacks can post here to touch
     * the dialog.
     */
    public Handler ac_mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_DIALOG:
                    // A finishing activity is skipped, and the isShowing checks make repeated show
                    // or close messages harmless.
                    if (!isFinishing() && !dialog.isShowing()) {
                        dialog.show();
                    }
                    break;
                case CLOSE_DIALOG:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    public void startAct(Class clz) {
        startActivity(new Intent(mContext, clz));
    }

    public void startAct(Class clz, Bundle bundle) {
        Intent intent = new Intent(mContext, clz);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /** 拍照，照片存到 mImageCaptureUri */
    public void takePhoto() {
        // Falls back to the internal cache when there is no external cache; the millisecond name
        // makes each shot a new file.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        mImageCaptureUri = Uri.fromFile(new File(dir, "photo_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    /** 从相册选一张 */
    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO);
    }

    /** 裁剪成正方形，结果的 "data" 里是位图 */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect with a 200 by 200 output; return-data puts the bitmap into the result
        // extras instead of a file.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_PHOTO);
    }
}
