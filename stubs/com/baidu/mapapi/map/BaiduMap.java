// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.BaiduMap): a renderer, so the map only keeps
// what is set and added (status, user point, overlays); a snapshot is the MapView drawn into a bitmap.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final View view;
    final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
    LatLng target;
    float zoom = 12;
    boolean myLocationEnabled;
    MyLocationData myLocationData;

    BaiduMap(View view) {
        this.view = view;
    }

    /**
     * Returns nothing here, while the Baidu SDK's addOverlay returns the Overlay it drew.
     */
    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        // Applies the change at once, while the Baidu SDK animates it.
        setMapStatus(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        int w = view.getWidth() > 0 ? view.getWidth() : 480;
        int h = view.getHeight() > 0 ? view.getHeight() : 480;
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    void clear() {
        overlays.clear();
        myLocationData = null;
    }
}
