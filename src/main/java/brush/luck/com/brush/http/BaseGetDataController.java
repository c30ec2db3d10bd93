/*
 * Thin wrapper: each getDatas overload forwards its arguments unchanged to the matching getData in
 * BaseDataConnect, so results reach the listener through the shared callback.
 */
package brush.luck.com.brush.http;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;

public class BaseGetDataController extends BaseDataConnect {

    public BaseGetDataController(Context context, OnDataGetListener listener) {
        super(context, listener);
    }

    /**
     * 该方法用于从网络请求数据
     */
    public void getDatas(String url, LinkedHashMap<String, String> params) {
        getData(url, params);
    }

    public void getDatas(String url) {
        getData(url);

    }

    /**
     * 文件上传
     */
    public void getDatas(String url, LinkedHashMap<String, String> params,
                         LinkedHashMap<String, File> filesMap) {
        // A LinkedHashMap is a HashMap, so filesMap fits the base overload, which also handles
        // null params or a null files map.
        getData(url, params, filesMap);
    }
}
