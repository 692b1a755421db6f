/*
 * Sends form-encoded POST requests on a background thread and reports the JSON reply to a listener
 * on the main thread. Every protected request method funnels into one private request and differs
 * only in which result codes count as success. Object requests accept "200" alone. Device requests
 * accept "200", "201" and "504", and their listener receives the reply's "idx" string instead of
 * the JSON object. The reply's "code" and "msg" fields choose the callback. Local failures report
 * "900" when offline and "999" when posting or JSON parsing fails.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtility {

    /**
     * Called on the main thread. data is the whole parsed reply, including its code and msg
     * fields.
     */
    public interface ObjectListener {
        void onComplete(String code, String msg, JSONObject data);

        void onError(String code, String msg);
    }

    public interface NetworkDeviceListener {
        void onComplete(String code, String msg, String idx);

        void onError(String code, String msg);
    }

    /**
     * Codes are matched as strings with List.contains, so "200" matches but a numeric-looking
     * "200.0" would not.
     */
    private static final List<String> OBJECT_CODES = Arrays.asList("200");
    private static final List<String> DEVICE_CODES = Arrays.asList("200", "201", "504");

    private Context context;

    public NetworkUtility(Context context) {
        this.context = context;
    }

    protected void requestSetDevice(String url, HashMap<String, Object> params, NetworkDeviceListener listener) {
        request(url, params, DEVICE_CODES, toObjectListener(listener));
    }

    protected void requestChangeDeviceToken(String url, HashMap<String, Object> params, NetworkDeviceListener listener) {
        request(url, params, DEVICE_CODES, toObjectListener(listener));
    }

    protected void requestInstallApp(String url, HashMap<String, Object> params, ObjectListener listener) {
        request(url, params, OBJECT_CODES, listener);
    }

    protected void requestSetPush(String url, HashMap<String, Object> params, ObjectListener listener) {
        request(url, params, OBJECT_CODES, listener);
    }

    protected void requestBeConnected(String url, HashMap<String, Object> params, ObjectListener listener) {
        request(url, params, OBJECT_CODES, listener);
    }

    protected void requestObject(String url, HashMap<String, Object> params, ObjectListener listener) {
        request(url, params, OBJECT_CODES, listener);
    }

    /**
     * Adapts a device listener to the shared path. onComplete only runs for a code in
     * completeCodes, which can only come from a parsed reply, so data is non-null there.
     */
    private ObjectListener toObjectListener(final NetworkDeviceListener listener) {
        return new ObjectListener() {
            @Override
            public void onComplete(String code, String msg, JSONObject data) {
                // optString yields "" when the reply has no idx field.
                listener.onComplete(code, msg, data.optString("idx"));
            }

            @Override
            public void onError(String code, String msg) {
                listener.onError(code, msg);
            }
        };
    }

    /**
     * params 를 POST 로 전송하고, 결과는 메인 스레드에서 listener 에 전달한다.
     * completeCodes 에 있는 결과 코드는 onComplete, 나머지는 onError 로 전달.
     */
    private void request(final String url, final HashMap<String, Object> params, final List<String> completeCodes, final ObjectListener listener) {
        // When offline, onError fires synchronously on the calling thread. Every other outcome is
        // posted to the main thread later.
        if (!new NetworkInfo(context).isNetworkConnected()) {
            if (listener != null) {
                listener.onError("900", "네트워크에 연결되어 있지 않습니다.");
            }
            return;
        }

        // A new thread per request, so concurrent calls run in parallel and may complete in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String code;
                String msg;
                JSONObject data = null;
                try {
                    // A reply without a code field gives "" through optString. "" is in no success
                    // list, so it ends in onError.
                    data = new JSONObject(post(url, params));
                    code = data.optString("code");
                    msg = data.optString("msg");
                } catch (IOException | JSONException e) {
                    // Covers connection errors, timeouts, HTTP error statuses and non-JSON bodies
                    // alike. msg carries the exception text.
                    code = "999";
                    msg = e.toString();
                }
                GCMConstants.showLog(url + " code ::: " + code + "\nmsg ::: " + msg);

                // code and msg are assigned in both try and catch, so they are not effectively
                // final. These copies let the inner Runnable capture them.
                final String resultCode = code;
                final String resultMsg = msg;
                final JSONObject resultData = data;
                // Posting to the main looper lets listeners touch the UI directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (completeCodes.contains(resultCode)) {
                            listener.onComplete(resultCode, resultMsg, resultData);
                        } else {
                            listener.onError(resultCode, resultMsg);
                        }
                    }
                });
            }
        }).start();
    }

    private String post(String url, HashMap<String, Object> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // HashMap iteration order is unspecified, so the body's field order can vary between
        // calls. Each key and value is URL-encoded: for example, tag "a b" becomes tag=a+b. A null
        // value becomes the text "null".
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds each for connect and read. A timeout throws an IOException, which
            // request reports as "999".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // For 4xx and 5xx statuses getInputStream throws an IOException, so the server's error
            // body is never read.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    result.write(buffer, 0, read);
                }
                return result.toString("UTF-8");
            }
        } finally {
            // Runs whether the post succeeds or throws, releasing the connection either way.
            connection.disconnect();
        }
    }
}
