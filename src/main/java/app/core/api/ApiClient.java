/*
 * Builds URL-encoded form bodies, sends them to paths under AppConfig.BASE_URL on a new thread,
 * and parses the JSON reply with Gson into the class each call names. request does the blocking
 * HTTP work and decodes the body. post wraps it, turning success into what 200 and any exception
 * into what 500 on the handler.
 */
package app.core.api;

import android.os.Handler;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.core.config.AppConfig;
import app.core.model.ScriptDetailResponse;
import app.core.model.ScriptListResponse;
import app.core.model.SimpleResponse;

/**
 * The app's server API. Each call runs on a background thread and answers through the handler:
 * {@code what} 200 with the parsed response, or 500 with an error text.
 */
public class ApiClient {

    public static void requestScriptList(Handler handler, String token) {
        post(handler, "api/script/list", ScriptListResponse.class, "token", token);
    }

    public static void deleteScript(Handler handler, String token, String id) {
        post(handler, "api/script/delete", SimpleResponse.class, "token", token, "id", id);
    }

    public static void downloadScript(Handler handler, String token, String id) {
        post(handler, "api/script/download", ScriptDetailResponse.class, "token", token, "id", id);
    }

    public static void uploadScript(Handler handler, String token, String id, String name, String description, String isPublic, String content) {
        post(handler, "api/script/upload", SimpleResponse.class, "token", token, "id", id, "name", name,
                "description", description, "public", isPublic, "content", content);
    }

    /** POSTs the form (name, value, ...) to the API path and answers the parsed {@code type}. */
    public static void post(final Handler handler, final String path, final Class<?> type, final String... form) {
        // A fresh thread per call; nothing orders or limits requests that run at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    // The form is name, value pairs: ("token", "a b", "id", "7") gives
                    // token=a+b&id=7. Only values are encoded, and an odd count throws on the last
                    // name and ends as a 500 message.
                    for (int i = 0; i < form.length; i += 2) {
                        body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                                .append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
                    }
                    // BASE_URL is joined to the path as it stands, with no slash added.
                    String json = request(AppConfig.BASE_URL + path, body.toString());
                    // Any HTTP success is 200 here even when the parsed code reports a failure, so
                    // callers check the response's own code.
                    handler.obtainMessage(200, new Gson().fromJson(json, type)).sendToTarget();
                } catch (Exception e) {
                    // Only the exception's class name is passed on, e.g. "Exception:
                    // SocketTimeoutException".
                    handler.obtainMessage(500, "Exception: " + e.getClass().getSimpleName()).sendToTarget();
                }
            }
        }).start();
    }

    /** The body of a GET (form null) or a form POST to the URL, in the charset the response names (UTF-8 when none). */
    public static String request(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows ten seconds to connect and ten seconds of waiting between reads.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // A null form makes a GET; an empty form still POSTs an empty body.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For an error status getInputStream throws, so the caller gets an exception rather
            // than the error page.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                String charset = "UTF-8";
                String type = connection.getContentType();
                int at = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
                if (at >= 0) {
                    // From "application/json; charset=\"utf-8\"" the text after charset= is cut at
                    // ';' and unquoted, giving utf-8; an unknown charset name makes toString
                    // throw.
                    charset = type.substring(at + 8).split(";")[0].replace("\"", "").trim();
                }
                return bytes.toString(charset);
            }
        } finally {
            // Runs after success or failure and frees the connection.
            connection.disconnect();
        }
    }
}
