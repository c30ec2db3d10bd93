// Stand-in for the com.android.pc HTTP library: form POST and multipart over HttpURLConnection on a
// background thread; the callback runs on the main thread with status 0 (success) or 1 (I/O error,
// non-2xx status or empty body). Values are written raw, as the library does.
package com.android.pc.ioc.internet;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FastHttp {
    private static final String BOUNDARY = "----FastHttpBoundary7d4a6d158c9";

    public static void ajax(String url, AjaxCallBack callBack) {
        ajax(url, null, callBack);
    }

    public static void ajax(final String url, final LinkedHashMap<String, String> params, final AjaxCallBack callBack) {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        send(url, "application/x-www-form-urlencoded; charset=UTF-8", utf8(body.toString()), callBack);
    }

    public static void ajaxForm(String url, LinkedHashMap<String, String> params, HashMap<String, File> files,
                                AjaxCallBack callBack) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                out.write(utf8("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n"));
            }
            for (Map.Entry<String, File> e : files.entrySet()) {
                File f = e.getValue();
                if (f == null || !f.isFile()) {
                    continue;
                }
                out.write(utf8("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: image/pjpeg\r\n\r\n"));
                InputStream in = new FileInputStream(f);
                copy(in, out);
                in.close();
                out.write(utf8("\r\n"));
            }
            out.write(utf8("--" + BOUNDARY + "--\r\n"));
        } catch (Exception e) {
            deliver(callBack, new ResponseEntity(1, null));
            return;
        }
        send(url, "multipart/form-data; boundary=" + BOUNDARY, out.toByteArray(), callBack);
    }

    private static void send(final String url, final String type, final byte[] body, final AjaxCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseEntity r;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    c.setDoOutput(true);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", type);
                    OutputStream os = c.getOutputStream();
                    os.write(body);
                    os.close();
                    int code = c.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    if (code / 100 == 2) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                        for (String line; (line = reader.readLine()) != null; ) {
                            sb.append(line);
                        }
                        reader.close();
                    }
                    c.disconnect();
                    r = sb.length() == 0 ? new ResponseEntity(1, null) : new ResponseEntity(0, sb.toString());
                } catch (Exception e) {
                    r = new ResponseEntity(1, null);
                }
                deliver(callBack, r);
            }
        }).start();
    }

    private static void deliver(final AjaxCallBack callBack, final ResponseEntity r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!callBack.stop()) {
                    callBack.callBack(r);
                }
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
