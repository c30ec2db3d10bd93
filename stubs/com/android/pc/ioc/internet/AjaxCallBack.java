// Stand-in for the com.android.pc HTTP library: the callback a request answers through.
package com.android.pc.ioc.internet;

public interface AjaxCallBack {
    void callBack(ResponseEntity r);

    boolean stop();
}
