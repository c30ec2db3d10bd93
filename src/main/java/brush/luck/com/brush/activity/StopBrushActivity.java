/*
 * Shows the summary of a finished run, passed in as intent extras, with a map image read from the
 * DCIM folder by name. On save, the image is uploaded first and then the run is recorded. onClick
 * scales the image file and hands it to uploadImage, which shows the dialog and posts the file. On
 * success it passes the returned image path on to shua_create, which posts the run fields and
 * finishes the activity when the server reports success. Each failure branch of either request
 * closes the dialog and shows a toast. Cancel only finishes.
 */
package brush.luck.com.brush.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.dialog.SimpleHUD;
import brush.luck.com.brush.http.BaseGetDataController;
import brush.luck.com.brush.http.OnDataGetListener;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.FileUtils;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class StopBrushActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_save;
    private TextView tv_cancel;
    private ImageView iv_map;
    private TextView tv_distance;
    private TextView tv_startTime;
    private TextView tv_speed;
    private TextView tv_calorie;
    private String distance;
    private String startTime;
    private String speed;
    private int pace;
    private int duration;
    private String calorie;
    private SharedPreferences.Editor edit;
    /**
     * Filled in onCreate as the DCIM folder plus img_name and ".png". getSdCardBitmap decodes from
     * this field, not from its File argument, so both must point at the same file.
     */
    private String path = "";
    private File mFile;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_brush);
        edit = sp.edit();
        tv_save = (TextView) findViewById(R.id.tv_save);
        iv_map = (ImageView) findViewById(R.id.iv_map);
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        tv_startTime = (TextView) findViewById(R.id.tv_startTime);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_speed = (TextView) findViewById(R.id.tv_speed);
        tv_calorie = (TextView) findViewById(R.id.tv_calorie);
        tv_save.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        // The trailing slash lets the image name be appended directly, so an img_name of "run1"
        // gives <external storage>/DCIM/run1.png.
        path = Environment.getExternalStorageDirectory() + "/DCIM/";
        distance = getIntent().getStringExtra("distance");
        startTime = getIntent().getStringExtra("startTime");
        speed = getIntent().getStringExtra("speed");
        // pace and duration default to 0 when the "spe" and "miss" extras are absent. They are
        // sent later, not the speed text shown on screen.
        pace = getIntent().getIntExtra("spe", 0);
        duration = getIntent().getIntExtra("miss", 0);
        calorie = getIntent().getStringExtra("calorie");
        String img_name = getIntent().getStringExtra("img_name");
        path = path + img_name + ".png";
        mFile = new File(path);
        // Null when the file does not exist, in which case setImageBitmap(null) leaves the map
        // view empty.
        bitmap = getSdCardBitmap(mFile);
        iv_map.setImageBitmap(bitmap);
        tv_startTime.setText(startTime);
        tv_distance.setText(distance);
        tv_calorie.setText(calorie);
        tv_speed.setText(speed);
    }

    /**
     * Returns null when the file is absent; otherwise returns BitmapFactory's decode of path.
     */
    private Bitmap getSdCardBitmap(File file) {
        Bitmap bmp = null;
        //检查SD卡上是否有文件

        if (file.exists()) {
            //如果有就转换成bitmap
            bmp = BitmapFactory.decodeFile(path);
        }
        return bmp;
    }

    /**
     * Second step of the save chain; it is called only from uploadImage's success branch, with img
     * set to the server path of the uploaded image. The distance sent is the field, not the
     * parameter; the only caller passes that same field.
     */
    private void shua_create(String distance, String duration, String pace, String calorie, String img) {
        BaseGetDataController bgdc = new BaseGetDataController(
                mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity re) {
                // Sent on both outcomes of this request, after SHOW_DIALOG was sent when the upload
                // started.
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String result = re.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(result);
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(
                        HttpUtil.SUCCEED)) {
                    T.showToast(mContext, "保存成功");
                    finish();
                } else {
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity re) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        LinkedHashMap<String, String> params_map = new LinkedHashMap<String, String>();
        // The first 10 digits of the millisecond clock are the Unix time in seconds, e.g.
        // 1700000000123 becomes "1700000000". The token is the MD5 of that text followed by
        // HttpUtil.KEY, and "time" carries the same seconds value.
        String timesp = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params_map.put("token", MD5.Md5(timesp + HttpUtil.KEY));
        params_map.put("time", timesp);
        params_map.put("authToken", sp.getString("authToken", ""));
        params_map.put("distance", this.distance);
        params_map.put("duration", duration);
        params_map.put("pace", pace);
        params_map.put("calorie", calorie);
        params_map.put("img", img);
        // Falls back to city "38" when MyApplication.cityId is null or empty.
        if (!Tools.isNull(MyApplication.cityId)) {
            params_map.put("city", MyApplication.cityId);
        }else{
            params_map.put("city", "38");
        }

        bgdc.getData(HttpUtil.shua_create, params_map);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                // mFile is always set in onCreate, so this checks the path text rather than
                // whether the file exists.
                String absolutePath = mFile.getAbsolutePath();
                if (!Tools.isNull(absolutePath)) {
                    // The file returned by FileUtils.scal is what gets uploaded, not mFile itself.
                    uploadImage(FileUtils.scal(Uri.parse(absolutePath)));
                } else {
                    SimpleHUD.showInfoMessage(mContext, "未找到相应图片");
                }
                break;
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    private void uploadImage(File file) {
        // The dialog stays up across both requests and is closed by whichever callback ends the
        // chain.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController bgdc = new BaseGetDataController(
                mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity re) {
                String result = re.getContentAsString();
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(result);
                if (Tools.formatString(map.get(HttpUtil.STATUS)).equals(HttpUtil.SUCCEED)) {
                    // Success here deliberately leaves the dialog open, because shua_create is
                    // still to run and closes it.
                    HashMap<String, Object> dataMap = (HashMap<String, Object>) map.get(HttpUtil.DATA);
                    String imgHead = Tools.formatString(dataMap.get("path"));
                    // Numeric extras are sent as text, e.g. duration 1800 becomes "1800".
                    shua_create(distance, duration + "", pace + "", calorie, imgHead);
                } else {
                    ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                    T.showToast(mContext, Tools.formatString(map.get(HttpUtil.MSG)));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity re) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                T.showToast(mContext, "网络错误");
            }
        });
        // File parts and text fields go in separate maps. The image is sent under "img" through
        // the three-argument getData.
        LinkedHashMap<String, File> params_map = new LinkedHashMap<String, File>();
        LinkedHashMap<String, String> params_map_string = new LinkedHashMap<String, String>();
        String timesp = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params_map_string.put("token", MD5.Md5(timesp + HttpUtil.KEY));
        params_map_string.put("time", timesp);
        params_map_string.put("authToken", sp.getString("authToken", ""));
        params_map.put("img", file);
        bgdc.getData(HttpUtil.upload, params_map_string, params_map);
    }
}
