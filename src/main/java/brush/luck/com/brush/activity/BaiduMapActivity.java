/*
 * Centres a map on the latitude and longitude passed in, places a fixed marker there and shows the
 * address text. Missing coordinates default to 0.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import brush.luck.com.brush.R;
import brush.luck.com.brush.tools.Tools;

/**
 * 地图上标出一个地点（latitude、longitude）和它的地址
 */
public class BaiduMapActivity extends BaseActivity {
    private MapView mMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_map);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        double lat = getIntent().getDoubleExtra("latitude", 0);
        double lng = getIntent().getDoubleExtra("longitude", 0);
        // With no address the label shows the raw pair, such as 0.0, 0.0 when neither coordinate
        // was passed.
        String address = getIntent().getStringExtra("address");
        ((TextView) findViewById(R.id.tv_title)).setText("位置");
        ((TextView) findViewById(R.id.tv_address)).setText(Tools.isNull(address) ? lat + ", " + lng : address);
        mMapView = (MapView) findViewById(R.id.mapView);
        BaiduMap map = mMapView.getMap();
        LatLng point = new LatLng(lat, lng);
        // The marker cannot be dragged; setMapStatus then moves the view so the point is centred.
        map.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_st))
                .zIndex(9).draggable(false));
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed with the activity, before the base class dismisses its loading
        // dialog.
        mMapView.onDestroy();
        super.onDestroy();
    }
}
