package brush.luck.com.brush;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.android.pc.util.MD5;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brush.luck.com.brush.fragment.AboutFragment;
import brush.luck.com.brush.json_util.JsonUtil;
import brush.luck.com.brush.tools.Tools;
import brush.luck.com.brush.util.HttpUtil;

import brush.luck.com.backend.BackendServer;

/**
 * Starts the backend stand-in in-process on a free port of 127.0.0.1 and points the app's setting
 * (brush.server, read once by HttpUtil) at it. Call {@link #start()} before any app code runs.
 */
public final class Backend {
    private static BackendServer server;
    /** the SMS codes the server printed on its console, by mobile */
    private static final Map<String, String> codes = new HashMap<>();

    private Backend() {
    }

    public static BackendServer start() {
        // a test starts the app afresh: the nearby page of an earlier test's screen (never destroyed) hears no location fix
        AboutFragment.onCityBack = null;
        if (server == null) {
            final PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public void write(int b) {
                    console.write(b);
                    if (b != '\n') {
                        line.write(b);
                        return;
                    }
                    Matcher m = Pattern.compile("SMS code for (\\d+): (\\d+)")
                            .matcher(new String(line.toByteArray(), StandardCharsets.UTF_8));
                    if (m.find()) {
                        codes.put(m.group(1), m.group(2));
                    }
                    line.reset();
                }
            }, true, StandardCharsets.UTF_8));
            server = BackendServer.start(0);
            System.setProperty("brush.server", "http://127.0.0.1:" + server.getPort());
        }
        return server;
    }

    /** The last SMS code the server's console showed for this mobile. */
    public static String smsCode(String mobile) {
        return codes.get(mobile);
    }

    /** Posts one signed request straight to the backend (as the app does) and parses the answer. */
    public static HashMap<String, Object> call(String endpoint, String authToken, String... keyValues) throws Exception {
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", authToken);
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        HttpURLConnection c = (HttpURLConnection) new URL(HttpUtil.BASE + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return JsonUtil.parseJsonFinal(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Registers the mobile (password 123456) unless known, logs in and stores the profile in "userInfo"
     * the way LoginActivity does; returns the authToken.
     */
    public static String loginAs(Context context, String mobile, String nickname) throws Exception {
        start();
        call("sendmsg", "", "mobile", mobile, "type", "1");
        if (smsCode(mobile) != null) {
            call("register", "", "mobile", mobile, "password", "123456", "code", smsCode(mobile));
        }
        HashMap<String, Object> map = call("login", "", "mobile", mobile, "password", "123456", "client_id", "");
        String authToken = Tools.formatString(map.get("authToken"));
        if (!Tools.isNull(nickname)) {
            call("update_member", authToken, "type", "2", "nickname", nickname);
        }
        HashMap<String, Object> item = call("myinfo", authToken);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> data = (HashMap<String, Object>) item.get(HttpUtil.DATA);
        SharedPreferences.Editor edit = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        for (String key : new String[]{"uid", "mobile", "avatar_path", "nickname", "gender", "city_cn", "sign",
                "attention_num", "battention_num", "sns_num", "hobby", "distance_num", "time_num", "times_num",
                "birthday", "integral", "rank_state"}) {
            edit.putString(key, Tools.formatString(data.get(key)));
        }
        edit.putString("authToken", authToken).commit();
        return authToken;
    }

    /** An image that the backend stand-in serves (a seed placeholder), for a user's avatar or a video's cover. */
    public static final String IMAGE = "1seed_eq1.png";

    /**
     * Whether the image view shows what its loader fetched from the backend: Glide's request for it completed,
     * or UIL's memory holds the bitmap of the view's address under HttpUtil.IMG_ROOT.
     */
    public static boolean loaded(ImageView iv) {
        if (iv.getTag() instanceof Request) {
            return ((Request) iv.getTag()).isComplete();
        }
        String key = ImageLoader.getInstance().getLoadingUriForView(iv);
        return key != null && key.startsWith(HttpUtil.IMG_ROOT) && ImageLoader.getInstance().getMemoryCache().get(key) != null;
    }

    /** Every text of a view tree, each followed by "|". */
    public static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * The endpoint goes down (it answers 503, which the app takes as a network error) until the returned hook
     * runs: a route of its own on the stand-in's server, taken before the stand-in's.
     */
    public static Runnable down(String endpoint) throws Exception {
        java.lang.reflect.Field f = BackendServer.class.getDeclaredField("http");
        f.setAccessible(true);
        com.sun.net.httpserver.HttpServer http = (com.sun.net.httpserver.HttpServer) f.get(start());
        http.createContext("/api/" + endpoint, ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        return () -> http.removeContext("/api/" + endpoint);
    }

    /** What the user's pull-down ("startRefreshing") or scroll to the end ("startLoading") sets off on a pull list. */
    public static void pull(View pullList, String how) throws Exception {
        java.lang.reflect.Method m = brush.luck.com.brush.refreshlayout.PullToRefreshBase.class.getDeclaredMethod(how);
        m.setAccessible(true);
        m.invoke(pullList);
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
