/*
 * Callback pair that BaseDataConnect calls for response status 0 and 1.
 */
package brush.luck.com.brush.http;

import com.android.pc.ioc.internet.ResponseEntity;

public interface OnDataGetListener {
    void onGetDataSucceed(ResponseEntity r);

    void onGetDataFailed(ResponseEntity r);
}
