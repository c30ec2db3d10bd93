/*
 * Base for HTTP requests through FastHttp: each getData overload sends its request with the shared
 * callBack, which passes the ResponseEntity to the listener given at construction, picking the
 * method by response status. The listener field is read when a response arrives, not when the
 * request is sent, so replacing it affects requests already in flight.
 */
package brush.luck.com.brush.http;

import android.content.Context;
import android.util.Log;

import com.android.pc.ioc.internet.AjaxCallBack;
import com.android.pc.ioc.internet.FastHttp;
import com.android.pc.ioc.internet.ResponseEntity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class BaseDataConnect {
    public HashMap<String, String> params = new HashMap<String, String>();

    public OnDataGetListener listener;
    public Context mContext;

    public BaseDataConnect(Context context, OnDataGetListener listener) {
        mContext = context;
        this.listener = listener;
    }

    public void getData(String url, LinkedHashMap<String, String> params) {
        Log.v("params---->", params.toString());
        Log.v("url---->", url);
        FastHttp.ajax(url, params, callBack);
    }

    public void getData(String url) {
        FastHttp.ajax(url, callBack);
    }

    public void getData(String url, LinkedHashMap<String, String> params,
                        HashMap<String, File> filesMap) {
        // A null params is replaced by an empty map, so both FastHttp calls below always receive a
        // map.
        if (params == null)
            params = new LinkedHashMap<String, String>();
        // Without files this is a plain ajax call; with a files map, ajaxForm sends params and
        // files together.
        if (filesMap == null)
            FastHttp.ajax(url, params, callBack);
        else
            FastHttp.ajaxForm(url, params, filesMap, callBack);
    }

    AjaxCallBack callBack = new AjaxCallBack() {

        @Override
        public void callBack(ResponseEntity r) {
            // 0: success, 1: failure
            switch (r.getStatus()) {
                // Status 0 goes to onGetDataSucceed and 1 to onGetDataFailed; any other status
                // matches no case and reaches neither listener method.
                case 0:
                    listener.onGetDataSucceed(r);
                    break;

                case 1:
                    listener.onGetDataFailed(r);
                    break;
            }
        }

        @Override
        public boolean stop() {
            return false;
        }

    };
}
