/*
 * Drives BaseGetDataController against the Backend started before each test and records what its
 * OnDataGetListener receives. Both callbacks store the thread they ran on in deliveredOn, and each
 * stores the ResponseEntity in succeeded or failed. Each test builds a fresh controller and sends
 * a signed parameter map through getDatas. It then polls with Backend.await until deliveredOn is
 * set, so deliveredOn is the completion signal and must be written by either callback. The three
 * tests cover a known route, an unknown route and a port with no server.
 */
package brush.luck.com.brush.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

import brush.luck.com.brush.Backend;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

/** A request goes through FastHttp to the backend stand-in and back to the listener on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class BaseGetDataControllerTest {
    /**
     * JUnit makes a new instance for each test, so these start null every time; AtomicReference
     * holds values written inside the listener and read back by the test body.
     */
    private final AtomicReference<ResponseEntity> succeeded = new AtomicReference<>();
    private final AtomicReference<ResponseEntity> failed = new AtomicReference<>();
    private final AtomicReference<Thread> deliveredOn = new AtomicReference<>();

    @Before
    public void startBackend() {
        Backend.start();
    }

    private BaseGetDataController controller() {
        return new BaseGetDataController(RuntimeEnvironment.getApplication(), new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity r) {
                deliveredOn.set(Thread.currentThread());
                succeeded.set(r);
            }

            @Override
            public void onGetDataFailed(ResponseEntity r) {
                deliveredOn.set(Thread.currentThread());
                failed.set(r);
            }
        });
    }

    /**
     * Builds the signing parameters. time keeps the first ten digits of the 13-digit millisecond
     * clock, which are the whole seconds, and token is the MD5 of that time followed by
     * HttpUtil.KEY. The LinkedHashMap keeps the insertion order token, time, authToken, followed
     * by whatever the test adds.
     */
    private static LinkedHashMap<String, String> signed() {
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", "");
        return params;
    }

    @Test
    public void answersReachTheListenerOnTheMainThread() throws Exception {
        LinkedHashMap<String, String> params = signed();
        params.put("page", "1");
        controller().getDatas(HttpUtil.match_lists, params);
        Backend.await(() -> deliveredOn.get() != null);
        // Comparing with the main looper's thread shows the controller hands the answer to the
        // listener there, where UI code can use it directly.
        assertEquals(Looper.getMainLooper().getThread(), deliveredOn.get());
        HashMap<String, Object> map = JsonUtil.parseJsonFinal(succeeded.get().getContentAsString());
        assertEquals(HttpUtil.SUCCEED, Tools.formatString(map.get(HttpUtil.STATUS)));
    }

    @Test
    public void anUnknownRouteIsAFailureWithAMessage() throws Exception {
        controller().getDatas(HttpUtil.BASE + "no_such_route", signed());
        Backend.await(() -> deliveredOn.get() != null);
        // An unknown route still gets an HTTP answer, so it arrives through onGetDataSucceed; the
        // failure is carried only in the body, as STATUS "0" plus a MSG text.
        HashMap<String, Object> map = JsonUtil.parseJsonFinal(succeeded.get().getContentAsString());
        assertEquals("0", Tools.formatString(map.get(HttpUtil.STATUS)));
        assertEquals("接口不存在", Tools.formatString(map.get(HttpUtil.MSG)));
    }

    @Test
    public void noServerIsATransportFailure() throws Exception {
        // Port 1 on the loopback address has no listener here, so the connection fails before any
        // reply, and only onGetDataFailed runs.
        controller().getDatas("http://127.0.0.1:1/api/login", signed());
        Backend.await(() -> deliveredOn.get() != null);
        assertNotNull(failed.get());
        assertNull(succeeded.get());
    }
}
