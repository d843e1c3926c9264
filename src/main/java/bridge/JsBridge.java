/*
 * Exposes methods to page JavaScript that show the page source, ask the hosting screen to schedule
 * a reload, and pass code to a hidden exec WebView by local broadcast. Only the activity and the
 * mainThreadExec flag are kept from construction.
 */
package bridge;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ads.PrefUtils;
import cn.seltelor.ggstudioweb.R;
import cn.seltelor.ggstudioweb.activitys.SourceCodeActivity;
import cn.seltelor.ggstudioweb.activitys.WebActivity;
import cn.seltelor.ggstudioweb.activitys.v2.WebScriptActivity;

/** The "seltelor" object that pages reach from JavaScript. Its methods run on a WebView thread. */
public class JsBridge {
    /**
     * The broadcast action whose data extra carries the code for the exec WebView.
     */
    public static final String ACTION_MAIN_THREAD_JS_EXEC = "cn.seltelor.ggstudioweb.main_thread_js_exec";
    private final Activity activity;
    private final boolean mainThreadExec;

    public JsBridge(Activity activity, WebView webView) {
        this(activity, webView, null, false);
    }

    public JsBridge(Activity activity, WebView webView, View contentView) {
        this(activity, webView, contentView, false);
    }

    /** {@code mainThreadExec}: the bridge of the browser's hidden exec WebView. */
    public JsBridge(Activity activity, WebView webView, View contentView, boolean mainThreadExec) {
        this.activity = activity;
        this.mainThreadExec = mainThreadExec;
    }

    /** Keeps the page's HTML under preference "html" and shows it. */
    @JavascriptInterface
    public void showHtmlSource(String html) {
        // The source screen starts with no extras, so the HTML reaches it only through this
        // preference, which each call overwrites.
        PrefUtils.putString(activity.getApplicationContext(), "html", html);
        activity.startActivity(new Intent(activity, SourceCodeActivity.class));
    }

    /** Asks the hosting screen to reload the page (or open {@code url}) every {@code seconds}. */
    @JavascriptInterface
    public void scheduleReload(int seconds, String url) {
        // Any other activity type ignores the request.
        if (activity instanceof WebScriptActivity) {
            ((WebScriptActivity) activity).scheduleReload(seconds, url);
        } else if (activity instanceof WebActivity) {
            ((WebActivity) activity).scheduleReload(seconds, url);
        }
    }

    /** Runs {@code data} (HTML head content) in the browser's hidden exec WebView; the answer is empty, or why it can't run. */
    @JavascriptInterface
    public String runOnMainThread(String data) {
        // The exec WebView's own bridge refuses, so code run there can't send itself on again.
        if (mainThreadExec) {
            return activity.getString(R.string.main_thread_not_support);
        }
        // A local broadcast stays in this process and returns before any receiver runs.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_MAIN_THREAD_JS_EXEC).putExtra("data", data));
        // Empty means only that the request was sent, not that the code ran.
        return "";
    }
}
