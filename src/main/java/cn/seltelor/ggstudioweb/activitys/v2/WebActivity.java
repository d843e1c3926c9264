/*
 * Shows one web page in a WebView and sends a fixed set of device and app headers with every load
 * this class starts. The start address and title come from intent extras. The JsBridge is exposed
 * as seltelor only while navigation stays on the start address's origin. dispatchUrl handles every
 * link: other schemes go to other apps, and web links are reloaded with the headers. Resource
 * requests go first to ResourceInterceptor, and main-frame errors replace the page with a bundled
 * error page.
 */
package cn.seltelor.ggstudioweb.activitys.v2;

import app.core.constant.UpdateState;
import app.core.ui.base.BaseActivity;
import app.core.util.JsBridge;
import app.core.util.Logger;
import app.core.util.ResourceInterceptor;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.R;

import java.util.HashMap;
import java.util.Map;

import web.UrlUtils;

public class WebActivity extends BaseActivity {

    private WebView webView;

    /**
     * The start address is the reference for the same-origin check in dispatchUrl and does not
     * change after onCreate.
     */
    private String title = "";
    private String url = "";

    public Map<String, String> headers = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_normal);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        title = getIntent().getStringExtra("title");

        if (!TextUtils.isEmpty(title)) {
            actionBar.setTitle(title);
        }

        url = getIntent().getStringExtra("url");

        webView = findViewById(R.id.webView);

        headers.put("channel", UpdateState.CHANNEL);
        headers.put("clienttype", UpdateState.CLIENT_TYPE);
        headers.put("versioncode", "" + MainApplication.getInstance().getVersionCode());
        headers.put("phonebrand", android.os.Build.BRAND);
        headers.put("phonemodel", android.os.Build.MODEL);
        headers.put("osversion", "" + android.os.Build.VERSION.SDK_INT);
        headers.put("package_name", getPackageName());
        // These copies must follow the puts they read. With a version code of 42, both versioncode
        // and appversion become "42", and channelname repeats channel.
        headers.put("appversion", headers.get("versioncode"));
        headers.put("channelname", headers.get("channel"));

        initWebView(webView);

        JsBridge jsBridge = new JsBridge(this, webView);
        // Registered before the first load so that the start page can reach the bridge;
        // dispatchUrl later adds or removes it on each navigation.
        webView.addJavascriptInterface(jsBridge, "seltelor");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.log("onProgressChanged newProgress = " + newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                Logger.log("onReceivedTitle title = " + pageTitle);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            // On M and later, the platform's default request-based callback forwards main-frame
            // errors here. The version check therefore keeps the error page from loading twice.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.log("onReceivedError: " + errorCode);
                // From API 23 on, the request-based callback below handles errors
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    loadErrorPage(view);
                }
            }

            @Nullable
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String uri = webResourceRequest.getUrl().toString();

                // A non-null response is served instead of the network fetch; null lets the
                // WebView load the resource normally. The string overload below does the same on
                // older systems.
                WebResourceResponse resourceResponse = ResourceInterceptor.intercept(getApplicationContext(), uri);

                if (resourceResponse != null) {
                    return resourceResponse;
                }

                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {

                // dispatchUrl returns true on every path, so the WebView never continues the
                // navigation itself; any load is started by dispatchUrl.
                if (dispatchUrl(view, webResourceRequest.getUrl().toString())) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, webResourceRequest);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (dispatchUrl(view, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {

                WebResourceResponse resourceResponse = ResourceInterceptor.intercept(getApplicationContext(), url);

                if (resourceResponse != null) {
                    return resourceResponse;
                }

                return super.shouldInterceptRequest(webView, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                Logger.log("onReceivedError: " + error.getErrorCode());

                // Only a main-frame failure shows the error page; a failed image or script leaves
                // the page as it is.
                if (request.isForMainFrame()) {
                    loadErrorPage(view);
                }
            }
        });

        webView.loadUrl(url, headers);
    }

    // Non-http(s) links are handed to other apps; http(s) links load with the custom headers
    private boolean dispatchUrl(WebView view, String url) {

        try {
            // The scheme is compared in lower case, so HTTPS: and https: count alike. Anything
            // else, such as a mailto: link, goes to ACTION_VIEW. If no app can open it, the
            // exception is caught and a message suggests installing the matching app.
            String lowerUrl = url.toLowerCase();
            if (!lowerUrl.startsWith("http:") && !lowerUrl.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            } else {
                // The bridge is for the pages of the start page's origin only
                if (UrlUtils.isSameOrigin(this.url, url)) {
                    view.addJavascriptInterface(new JsBridge(this, view), "seltelor");
                } else {
                    view.removeJavascriptInterface("seltelor");
                }
                view.loadUrl(url, headers);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("若链接无法打开，请尝试安装对应的APP");
        }

        // Reached only after an exception; true still stops the WebView's own navigation.
        return true;
    }

    private void loadErrorPage(WebView webView) {
        // A blank page is loaded before the bundled error.html asset.
        webView.loadUrl("about:blank");
        webView.loadUrl("file:///android_asset/cache/error.html");
    }

}
