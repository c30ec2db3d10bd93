package brush.luck.com.brush;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import brush.luck.com.backend.BackendServer;

/**
 * Starts the backend stand-in in-process on a free port of 127.0.0.1 and points the app's setting
 * (brush.server, read once by HttpUtil) at it. Call {@link #start()} before any app code runs.
 */
public final class Backend {
    private static BackendServer server;

    private Backend() {
    }

    public static BackendServer start() {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("brush.server", "http://127.0.0.1:" + server.getPort());
        }
        return server;
    }

    /** Idles the main looper until the condition holds (answers arrive from the network), 10 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the backend's answer");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
