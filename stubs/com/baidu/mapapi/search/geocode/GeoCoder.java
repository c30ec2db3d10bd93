// Stand-in for the Baidu geocoding service (com.baidu.mapapi.search.geocode.GeoCoder): answers, on the
// main thread, with the point of the location setting (see com.baidu.location.BDLocation); an empty
// address is not found.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void geocode(GeoCodeOption option) {
        LatLng found = null;
        if (option.address != null && option.address.trim().length() > 0) {
            BDLocation here = new BDLocation();
            found = new LatLng(here.getLatitude(), here.getLongitude());
        }
        final GeoCodeResult result = new GeoCodeResult(found);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetGeoCodeResult(result);
            }
        });
    }
}
