/*
 * Tracks one walk or run on a Baidu map. MyLocationListenner stores each location fix in fixLatLng
 * and posts message 1, so mHandler calls addTrackPoint on the main thread to draw a segment and
 * update the distance, pace and calorie text. A Timer posts message 0 every second, and that
 * message moves on the elapsed-seconds counter miss and the clock. isStart and isBrush are set by
 * the start, pause and resume buttons, and they decide whether fixes extend the track. Stopping
 * through PopupWindowsTop adds an end marker, snapshots the map and passes the figures to
 * StopBrushActivity.
 */
package brush.luck.com.brush.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import brush.luck.com.brush.R;
import brush.luck.com.brush.customview.ShowProgressDialog;
import brush.luck.com.brush.dialog.CustomAlertDialog;
import brush.luck.com.brush.tools.T;
import brush.luck.com.brush.util.ScreenShot;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.utils.DistanceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BrushActivity extends Activity implements OnClickListener {

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private TextView tv_distance, tv_startTime, tv_speed, tv_calorie, tv_test;
    private LocationClient mLocClient;
    /**
     * Registered with the location client in showMapWithLocationClient. Every fix arrives through
     * it.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private Polyline mColorfulPolyline;
    private BaiduSDKReceiver mBaiduReceiver;
    private LinearLayout ll_back, ll_start_lay, ll_reset_lay, ll_start, ll_stop, ll_pause;
    private ShowProgressDialog dialog;
    /**
     * Before start both flags are false. While running, isStart is true and isBrush is false.
     * While paused, isStart is false and isBrush is true.
     */
    private boolean isStart = false; // 是否开始跑步
    private boolean isBrush = false; // 是否点击了暂停进行刷街
    /**
     * Built together by startCount and cancelled together on pause, logout and destroy.
     * onReceiveLocation starts the timer only while both are still null.
     */
    private Timer tm;
    private TimerTask tk;
    private Context mContext;
    private PlanNode planNode;
    /**
     * startLatLng is the first fix after start and carries the start marker. endLatLng is the
     * newest drawn point and takes the end marker. lastLatLng is the far end of the next drawn
     * segment. distanceLatLng is the point the next distance is measured from.
     */
    private LatLng startLatLng, endLatLng, lastLatLng, distanceLatLng; // 开始位置，结束位置，上一次位置
    /**
     * Filled in by the snapshot callback in photo().
     */
    private String filePath = "", fileName = "";
    /**
     * miss is the number of seconds counted, and it goes up on the Timer thread. speed is the pace
     * in seconds per km, worked out in addTrackPoint.
     */
    private int miss, speed = 0;
    /**
     * Set once the start marker is on the map, so each run gets only one marker.
     */
    private boolean isAddMarker = false; // 是否已经标记起跑点
    private LatLng fixLatLng = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //在使用SDK各组件之前初始化context信息，传入ApplicationContext
        //注意该方法要再setContentView方法之前实现
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_brush);
        mContext = this;
        // Binds the views, registers the SDK receiver and starts location, all before the first
        // fix can arrive.
        initViews();
    }

    // 截图功能
    private void photo() {
        // The snapshot arrives later through the callback. Only then is the image saved, the
        // figures bundled and the next screen started.
        mMapView.getMap().snapshot(new BaiduMap.SnapshotReadyCallback() {
            public void onSnapshotReady(Bitmap snapshot) {
                // The current time in milliseconds serves as the file name. Only this bare name
                // goes into the bundle, as img_name.
                fileName = String.valueOf(System.currentTimeMillis());
                filePath = Environment.getExternalStorageDirectory() + "/DCIM/" + fileName;
                ScreenShot.saveMyBitmap(filePath, snapshot);

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The four text values are passed exactly as shown on screen. Distance is in km
                // with two decimals and the clock is hh:mm:ss.
                bundle.putString("distance", tv_distance.getText().toString().trim());
                bundle.putString("startTime", tv_startTime.getText().toString().trim());
                bundle.putString("speed", tv_speed.getText().toString().trim());
                bundle.putString("calorie", tv_calorie.getText().toString().trim());
                bundle.putString("img_name", fileName);
                // The raw seconds and raw pace (seconds per km) go along with the formatted text.
                bundle.putInt("miss", miss);
                bundle.putInt("spe", speed);
                intent.setClass(mContext, StopBrushActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                // Closing this screen runs onDestroy, which stops location updates and the timer.
                finish();
            }
        });
    }

    private void initViews() {
        ll_start_lay = (LinearLayout) findViewById(R.id.ll_start_lay);
        ll_reset_lay = (LinearLayout) findViewById(R.id.ll_reset_lay);
        ll_start = (LinearLayout) findViewById(R.id.ll_start);
        ll_stop = (LinearLayout) findViewById(R.id.ll_stop);
        ll_pause = (LinearLayout) findViewById(R.id.ll_pause);
        mMapView = (MapView) findViewById(R.id.bmapView);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        tv_speed = (TextView) findViewById(R.id.tv_speed);
        tv_calorie = (TextView) findViewById(R.id.tv_calorie);
        tv_test = (TextView) findViewById(R.id.tv_test);
        tv_startTime = (TextView) findViewById(R.id.tv_startTime);
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        // Zoom is set on this same map object, which hideZoomView later fetches again.
        mBaiduMap = mMapView.getMap();
        // 地图缩放级别设置为 16
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16.0f));
        initMapView();
        ll_start.setOnClickListener(this);
        ll_start_lay.setOnClickListener(this);
        ll_reset_lay.setOnClickListener(this);
        ll_stop.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        ll_pause.setOnClickListener(this);

        //注册 SDK 广播监听者
        IntentFilter iFilter = new IntentFilter();
        // These two action strings must match the ones BaiduSDKReceiver compares against.
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        mBaiduReceiver = new BaiduSDKReceiver();
        // Unregistered in onDestroy, so each creation registers exactly once.
        registerReceiver(mBaiduReceiver, iFilter);

        // 启动 定位
        showMapWithLocationClient();
    }

    private void initMapView() {
        mMapView.setLongClickable(true);
    }

    private void showMapWithLocationClient() {
        String locationTip = getResources().getString(R.string.Making_sure_your_location);
        // The progress dialog stays up until the listener gets its first non-null fix and
        // dismisses it.
        dialog = new ShowProgressDialog(mContext, R.style.progress_dialog, locationTip);
        dialog.show();
        hideZoomView(mMapView);
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        mLocClient = new LocationClient(this);
        // The listener is registered before start() so the first fix is not missed.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setIsNeedAddress(true);
        // Coordinate type for the fixes. The LatLng values go straight into overlays and
        // DistanceUtil without conversion.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // One fix every 10000 ms. addTrackPoint also asks for an extra fix after each
        // segment it draws.
        option.setScanSpan(10000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    @Override
    public void onClick(View view) {
        // Each button swaps which control rows are visible and sets isStart and isBrush to match
        // the new state.
        switch (view.getId()) {
            case R.id.ll_back:
                showLogoutDialog();
                break;
            case R.id.ll_pause: // 暂停刷街
                ll_start_lay.setVisibility(View.GONE);
                ll_reset_lay.setVisibility(View.VISIBLE);
                ll_pause.setVisibility(View.GONE);
                // With isBrush set, addTrackPoint returns at once, so fixes received while paused
                // draw and count nothing.
                isStart = false;
                isBrush = true;
                // Cancelling the timer stops miss, so paused time is left out of the clock and out
                // of the pace.
                if (tk != null && tm != null) {
                    tk.cancel();
                    tm.cancel();
                }
                break;
            case R.id.ll_start: // 开始刷街
                ll_start_lay.setVisibility(View.GONE);
                ll_reset_lay.setVisibility(View.GONE);
                ll_pause.setVisibility(View.VISIBLE);
                isStart = true;
                isBrush = false;
                // The timer is started here directly. tk and tm are then non-null, so
                // onReceiveLocation does not start a second one.
                startCount();
                break;
            case R.id.ll_start_lay: // 从暂停中恢复
                ll_start_lay.setVisibility(View.GONE);
                ll_reset_lay.setVisibility(View.GONE);
                ll_pause.setVisibility(View.VISIBLE);
                isStart = true;
                isBrush = false;
                // Resuming only changes the flags and calls start on the location client.
                if (mLocClient != null) mLocClient.start();
                break;
            case R.id.ll_stop: // 停止刷街
                // The popup shows itself from its own constructor, so no reference to it is kept.
                new PopupWindowsTop(mContext, view);
                break;
        }
    }

    private void showLogoutDialog() {
        new CustomAlertDialog(mContext).builder()
                .setTitle("温馨提示")
                .setMsg("亲，退出刷街本次将不做记录？")
                .setCancelable(true)
                .setNegativeButton("取消", new OnClickListener() {
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new OnClickListener() {
                    // Confirming cancels the timer, zeroes miss when a timer existed, returns
                    // RESULT_OK and closes without starting StopBrushActivity.
                    public void onClick(View v) {
                        if (tk != null && tm != null) {
                            tk.cancel();
                            tm.cancel();
                            miss = 0;
                        }
                        setResult(RESULT_OK);
                        finish(); // 关闭次Activity
                    }
                }).show();
    }

    /**
     * Shown by the stop button when the track is under 0.1 km. Confirming closes without saving.
     */
    private void showDialog() {
        new CustomAlertDialog(mContext).builder()
                .setTitle("温馨提示")
                .setMsg("亲，刷街距离小于100米将不做保存！")
                .setCancelable(true)
                .setNegativeButton("取消", new OnClickListener() {
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                }).show();
    }

    /**
     * Shown by addTrackPoint when one step jumps more than 10000 m. Confirming closes the screen.
     */
    private void showToastDialog() {
        new CustomAlertDialog(mContext).builder()
                .setTitle("提示")
                .setMsg("检测到刷街距离异常，将结束本次刷街！")
                .setCancelable(true)
                .setNegativeButton("取消", new OnClickListener() {
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        mBaiduMap.setMyLocationEnabled(false);
        if (mLocClient != null) {
            mLocClient.stop();
        }
        isStart = false;
        if (tk != null && tm != null) {
            tk.cancel();
            tm.cancel();
        }
        mMapView.onDestroy();
        // 取消监听 SDK 广播
        unregisterReceiver(mBaiduReceiver);
        super.onDestroy();
    }

    /**
     * 普通地图 定位监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is ignored completely. It does not dismiss the dialog, move the map or
            // post a message.
            if (location == null) {
                return;
            } else {
                if (dialog.isShowing()) dialog.dismiss();
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // Accuracy 0 and direction 100 are fixed values. Only latitude and longitude come
                // from the fix.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(0)
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                mBaiduMap.setMyLocationData(locData);
                // fixLatLng keeps the newest fix. Message 1 reads it later on the main thread.
                fixLatLng = new LatLng(latitude, longitude);
                // The map recentres on every fix, whether or not a run is in progress.
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(fixLatLng));

                // 判断定时器启动
                if (tk == null && tm == null && isStart) {
                    startCount();
                }

                // 记录起点
                if (isStart && startLatLng == null) startLatLng = fixLatLng;
                // The message is also sent while paused, but addTrackPoint returns at once
                // when isBrush is set.
                if (isStart || isBrush) mHandler.sendEmptyMessage(1); // 绘制轨迹

                // Once startLatLng exists, the start marker is drawn at it exactly once.
                if (startLatLng != null && !isAddMarker) {
                    isAddMarker = true;
                    // 构建Marker图标
                    OverlayOptions ooA = new MarkerOptions().position(startLatLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_st))
                            .zIndex(4).draggable(false);
                    mBaiduMap.addOverlay(ooA); // 在地图上添加Marker，并显示
                }
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * 构造广播监听类，监听 SDK key 验证以及网络异常广播
     */
    public class BaiduSDKReceiver extends BroadcastReceiver {
        /**
         * The intent filter delivers only the two registered actions, so any other action is
         * ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String networkError = getResources().getString(R.string.Network_error);
            if (action.equals("permission check error")) {
                String permissionError = getResources().getString(R.string.please_check);
                T.showToast(mContext, permissionError);
            } else if (action.equals("network error")) {
                T.showToast(mContext, networkError);
            }
        }
    }

    private void hideZoomView(MapView mapView) {
        // The loop stops at the first ZoomControls child of the map view and hides it.
        mBaiduMap = mapView.getMap();
        int count = mapView.getChildCount();
        View zoom = null;
        for (int i = 0; i < count; i++) {
            View child = mapView.getChildAt(i);
            if (child instanceof ZoomControls) {
                zoom = child;
                break;
            }
        }
        zoom.setVisibility(View.GONE);
    }

    //秒转换时分秒
    public String FormatMiss(int miss) {
        String hh = miss / 3600 > 9 ? miss / 3600 + "" : "0" + miss / 3600;
        String mm = (miss % 3600) / 60 > 9 ? (miss % 3600) / 60 + "" : "0" + (miss % 3600) / 60;
        String ss = (miss % 3600) % 60 > 9 ? (miss % 3600) % 60 + "" : "0" + (miss % 3600) % 60;
        return hh + ":" + mm + ":" + ss;
    }

    //秒转换时间(速度)
    public static String FormatSpeedMiss(int miss) {
        String mm = miss / 60 > 9 ? miss / 60 + "" : "0" + miss / 60;
        String ss = (miss % 3600) % 60 > 9 ? (miss % 3600) % 60 + "" : "0" + (miss % 3600) % 60;
        return mm + "′" + ss + "″";
    }

    //启动计时器
    private void startCount() {
        // The Timer runs the task on its own thread with no delay and a 1000 ms period. miss is
        // incremented there and sent as arg1, so the clock shows 00:00:01 right away.
        tm = new Timer();
        tk = new TimerTask() {
            public void run() {
                Message msg = mHandler.obtainMessage();
                miss++;
                msg.arg1 = miss;
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        };
        tm.schedule(tk, 0, 1000);
    }

    /**
     * what 0 updates the clock text from arg1. what 1 draws the segment to fixLatLng.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    tv_startTime.setText(FormatMiss(msg.arg1));
                    break;
                case 1:
                    addTrackPoint(fixLatLng); // 绘制轨迹
                    break;
            }
        }
    };

    /**
     * sum is the total distance in metres. calorie is recalculated in full from sum on each point.
     */
    private double sum = 0, calorie = 0, minute = 0;

    public void addTrackPoint(LatLng latLng) {
        // Returning here while paused skips drawing, distance and calorie updates.
        if (isBrush) return; // 临时暂停
        // 存储点列表，将每次位置存入列表，
        List<LatLng> points = new ArrayList<LatLng>();
        // On the first point, lastLatLng and distanceLatLng both become the point itself. The
        // first segment then has zero length and adds 0 m.
        if (lastLatLng == null) {
            lastLatLng = latLng;
            distanceLatLng = latLng;
        }
        // Each call draws its own two-point polyline from the new point back to the previous one.
        // Together these pieces make up the track.
        points.add(latLng);
        points.add(lastLatLng);
        lastLatLng = latLng;
        // 分颜色纹理，颜色值列表索引与点列表索引一一对应
        List<Integer> colorValue = new ArrayList<Integer>();
        // One colour entry per point, in the same order as points.
        colorValue.add(0xAA6CBB53);
        colorValue.add(0xAA6CBB53);
        OverlayOptions ooPolyline = new PolylineOptions()
                .width(12).color(0xAA6CBB53)
                .points(points).colorsValues(colorValue);
        mBaiduMap.addOverlay(ooPolyline);
        // 记录结束位置
        if (!isBrush) {
            endLatLng = latLng;
            // Requests an extra fix beyond the 10000 ms scan, so track points can arrive more
            // often.
            mLocClient.requestLocation(); // 一次定位
            // 设置运动距离
            double distance = DistanceUtil.getDistance(latLng, distanceLatLng);
            // For a jump over 10000 m, the segment is already drawn, but sum and distanceLatLng
            // stay as they were and the text is not updated.
            if (distance > 10000) { // 会存在距离过大的情况，超过10000米
                showToastDialog();
                return;
            }
            distanceLatLng = latLng;
            // The step is rounded to centimetres before adding, for example 12.345678 becomes
            // 12.35.
            BigDecimal bigDecimal = new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP);
            distance = Double.parseDouble(bigDecimal.toString());
            sum += distance; // 记录每次距离的和，作为运动总距离,单位：米
            // Total km rounded half up to two places, for example sum 1236 gives 1.24.
            BigDecimal bigDecimal2 = new BigDecimal(sum / 1000).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal big_minute = new BigDecimal(minute).setScale(2, BigDecimal.ROUND_HALF_UP);
            minute = Double.parseDouble(big_minute.toString());
            // Pace is only computed once the rounded km is above zero. Until then speed keeps its
            // previous value, which starts at 0. For example, miss 600 at 1.24 km gives 483 s per
            // km, shown as 08′03″.
            if (Double.parseDouble(bigDecimal2.toString()) > 0) {
                // 设置运动速度
                speed = (int) (miss / Double.parseDouble(bigDecimal2.toString())); // 单位：秒/公里
                tv_distance.setText(bigDecimal2 + "");
                tv_speed.setText(FormatSpeedMiss(speed));
            } else {
                tv_distance.setText(bigDecimal2 + "");
            }
            // The base is 44 per km, scaled by the pace band below. For example 2 km at 10
            // minutes or more per km gives 88 × 0.7 = 61.6.
            calorie = (sum / 1000) * 44;
            // 根据速度设置不同的卡路里，单位：公里
            if (speed / 60 >= 10) { // 普通慢走，跑步
                calorie = calorie * 0.7;
            } else if (speed / 60 >= 7) { // 快速步行
                calorie = calorie * 0.8;
            } else if (speed / 60 >= 5) { // 超快步行
                calorie = calorie * 0.9;
            } else if (speed / 60 >= 3) { // 加速跑
                calorie = calorie * 1.1;
            } else { // 慢跑
                calorie = calorie * 1.3;
            }
            // Rounded to two places only for display. calorie itself keeps full precision.
            BigDecimal big_calorie = new BigDecimal(calorie).setScale(2, BigDecimal.ROUND_HALF_UP);
            tv_calorie.setText(big_calorie.toString());
        }
    }

    /**
     * 响应点击手机返回键监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the leave dialog and returns false without calling super, so the default back
        // handling does not close the screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showLogoutDialog();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 停止刷街 统计弹出框
     */

    public class PopupWindowsTop extends PopupWindow {
        /**
         * The constructor builds the popup, shows it at the bottom of parent and wires its buttons
         * in one step.
         */
        public PopupWindowsTop(final Context mContext, View parent) {
            super(mContext);
            View view = View.inflate(mContext, R.layout.item_brush_popupwindows, null);
            final LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            RelativeLayout ll_root = (RelativeLayout) view.findViewById(R.id.ll_root);
            this.setWidth(LayoutParams.MATCH_PARENT);
            this.setHeight(LayoutParams.WRAP_CONTENT);
            // Together with setOutsideTouchable, the background drawable is what lets a
            // PopupWindow close on touches outside it.
            setBackgroundDrawable(new BitmapDrawable());// 设置弹框外部背景
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();
            Button item_title = (Button) view.findViewById(R.id.item_title);
            Button btn_stop = (Button) view.findViewById(R.id.btn_stop);
            Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
            String distance = tv_distance.getText().toString().trim();
            // Reads the km text written by addTrackPoint. Under 0.1 km, the warning title is
            // shown.
            if (Double.parseDouble(distance) < 0.1) {
                item_title.setVisibility(View.VISIBLE);
            } else {
                item_title.setVisibility(View.GONE);
            }
            // 点击外边 消失
            ll_root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Animation animation = AnimationUtils.loadAnimation(mContext,
                            R.anim.pophidden_anim);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dismiss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    ll_popup.startAnimation(animation);
                }
            });
            btn_stop.setOnClickListener(new OnClickListener() { // 停止刷街
                public void onClick(View v) {
                    // 判断此时是否有刷街记录
                    String distance = tv_distance.getText().toString().trim();
                    // Runs the same 0.1 km check again at stop time. Short runs go to showDialog
                    // instead of the snapshot.
                    if (Double.parseDouble(distance) < 0.1) {
                        showDialog();
                    } else {
                        mBaiduMap.setMyLocationEnabled(false);
                        // The end marker goes at the last drawn point before the map is captured.
                        OverlayOptions stopOOA = new MarkerOptions().position(endLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_en))
                                .zIndex(4).draggable(false);
                        mBaiduMap.addOverlay(stopOOA);
                        // 地图截图
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                photo();
                            }
                        }, 100);
                    }
                    // The popup closes right away in both branches. The dialog or the delayed
                    // snapshot follows after it.
                    dismiss();
                }
            });
            btn_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel works the same way as an outside tap: hide animation first, then
                    // dismiss.
                    Animation animation = AnimationUtils.loadAnimation(mContext,
                            R.anim.pophidden_anim);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dismiss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    ll_popup.startAnimation(animation);
                }
            });
            // 设置动画
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.popshow_anim));
        }
    }
}
