/*
 * Hosts a WebView browser screen that opens the URL from the launching intent, lets the user type
 * a new address, and runs user-configured scripts on every finished page. SharedPrefs settings
 * drive the behaviour: the timer tick rate, the user agent, a jQuery source, extra script URLs and
 * a block of custom code. The page calls back through a JsBridge bound as "seltelor", and the
 * activity calls into the page through the global functions onLoadBySeltelor and
 * onUpdateBySeltelor. The timer runs only between onResume and onPause, and every link click goes
 * through routeUrl instead of letting the WebView navigate on its own.
 */
package cn.seltelor.ggstudioweb.activitys;

import lib.common.app.base.BaseActivity;
import lib.common.util.JsBridge;
import lib.common.util.Logger;
import lib.common.util.ResourceInterceptor;
import lib.common.util.SharedPrefs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.seltelor.ggstudioweb.R;

@Deprecated
public class WebActivity extends BaseActivity {
    /**
     * Title from the intent's "title" extra; if it is empty, the layout's own text stays until the
     * page reports a title.
     */
    private String title;
    /**
     * Starts as the intent's "url" extra and is replaced whenever the user submits the address
     * bar, so it holds the last address typed, not the page shown.
     */
    private String url;
    private WebView webView;
    private ImageView backButton;
    private TextView titleView;
    private EditText urlEdit;



    // periodically reloads the page, or notifies it of an update
    private Handler handler = new Handler();
    /**
     * Milliseconds between timer ticks, derived from the "update_speed" setting in onCreate; 1000
     * means one tick per second.
     */
    private long refreshDelay = 1000;
    /**
     * Reposts itself in finally, so one tick that throws does not stop the loop; only onPause
     * removes it.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                // A full reload happens only once scheduleReload has set a positive interval and
                // more than that interval has passed; Math.abs keeps this true if the clock moves
                // backwards. With a 30000 ms interval and 1000 ms ticks, about 30 ticks call the
                // page hook before one reload.
                if (refreshInterval>0 && Math.abs(lastRefreshTime-System.currentTimeMillis())>refreshInterval) {
                    if (TextUtils.isEmpty(reloadUrl)) {
                        webView.reload();
                    } else {
                        webView.loadUrl(reloadUrl);
                    }
                    lastRefreshTime = System.currentTimeMillis();
                } else {
                    // Every tick that does not reload tells the page its current URL; a page
                    // without onUpdateBySeltelor just gets a script error, which the WebView
                    // handles without reaching this catch.
                    webView.loadUrl("javascript:onUpdateBySeltelor('"+webView.getUrl()+"');");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                handler.postDelayed(this, refreshDelay);
            }

        }
    };
    /**
     * Zero turns periodic reloads off, so the timer only calls the page hook until scheduleReload
     * is called.
     */
    private long refreshInterval = 0;
    private long lastRefreshTime = 0;
    private String reloadUrl = "";
    /**
     * Converts seconds to milliseconds as a long, so large values do not overflow int, and
     * restarts the countdown from now. An empty target_url makes the timer reload the current page
     * instead of loading a fixed address.
     */
    public void scheduleReload(int seconds, String target_url) {
        refreshInterval = seconds * 1000L;
        lastRefreshTime = System.currentTimeMillis();
        reloadUrl = target_url;
    }


    /**
     * Shared by the back and source buttons and branches on the clicked view's id.
     */
    private View.OnClickListener sourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId()==R.id.back) {
                finish();
            } else if (v.getId()==R.id.source_code) {
                // Sends the page's whole current HTML to the "seltelor" bridge registered in
                // configureWebView, which must already be in place.
                webView.loadUrl("javascript:seltelor.showHtmlSource(document.documentElement.outerHTML);");
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setting ends with one suffix character after a number of ticks per second; the
        // default "1P" gives 1.
        String updateSpeedSelect = SharedPrefs.getString(getApplicationContext(),"update_speed", "1P");
        if(!TextUtils.isEmpty(updateSpeedSelect)){
            String countStr = updateSpeedSelect.substring(0, updateSpeedSelect.length()-1);
            // Strips the suffix and divides: "1P" gives 1000 ms, "2P" gives 500 ms, and "0.5P"
            // gives 2000 ms.
            refreshDelay = (int)(1000.0f/Float.parseFloat(countStr));
        }
        setContentView(R.layout.activity_web);
        // Keeps the screen on while this activity is visible, so an auto-refreshing page stays
        // readable.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        if(!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        urlEdit = findViewById(R.id.url);
        urlEdit.setText(url);
        backButton.setOnClickListener(sourceClickListener);
        findViewById(R.id.source_code).setOnClickListener(sourceClickListener);

        webView = findViewById(R.id.webView);
        // Settings and the bridge must be set before loadUrl below, so the first page already runs
        // with JavaScript and the custom user agent.
        configureWebView();
        WebChromeClient webChromeClient = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.debug("onProgressChanged newProgress = " + newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Logger.debug("onReceivedTitle title = " + title);
                // A page title overrides the intent title only when the page supplies a non-empty
                // one.
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
            }
        };
        webView.setWebChromeClient(webChromeClient);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pairs with showLoading in onPageStarted, so the indicator is visible while each
                // page loads.
                hideLoading();
                String importJs = "";
                try {
                    String jqueryUrl = SharedPrefs.getString(getApplicationContext(),"jquery_select", "");
                    // An empty value or "default" means no extra jQuery is added.
                    if (!TextUtils.isEmpty(jqueryUrl) && !jqueryUrl.equalsIgnoreCase("default")) {
                        importJs += "" +
                                "try{" +
                                "var script = document.createElement('script');" +
                                "script.type = 'text/javascript';" +
                                "script.src = '"+jqueryUrl+"';" +
                                "if(document.getElementsByTagName('head')) { document.getElementsByTagName('head')[0].appendChild(script); } else {document.getElementsByTagName('body')[0].appendChild(script);};" +
                                "}catch(err){" +
                                "console.log('err: '+err.description);" +
                                "};";
                    }

                    String importJsCodes = SharedPrefs.getString(getApplicationContext(),"custom_import_js", "");
                    if(!TextUtils.isEmpty(importJsCodes)) {
                        // The setting holds script URLs separated by ";"; empty pieces from
                        // doubled or trailing separators are skipped.
                        String[] imports = importJsCodes.split(";");
                        for(String importUrl:imports){
                            if(!TextUtils.isEmpty(importUrl))
                                importJs += "" +
                                        "try{" +
                                        "var script = document.createElement('script');" +
                                        "script.type = 'text/javascript';" +
                                        "script.src = '"+importUrl+"';" +
                                        "if(document.getElementsByTagName('head')) { document.getElementsByTagName('head')[0].appendChild(script); } else {document.getElementsByTagName('body')[0].appendChild(script);};" +
                                        "}catch(err){" +
                                        "console.log('err: '+err.description);" +
                                        "};";
                        }
                    }

                    // All script tags go in one evaluation; each is in its own try block, so one
                    // failing insert does not stop the others. Scripts added this way are fetched
                    // asynchronously, and nothing here waits for them.
                    if (!TextUtils.isEmpty(importJs)){
                        view.evaluateJavascript("javascript:"+importJs, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                Logger.debug("value: "+value);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Runs in its own try block, so a failure while building the imports does not keep
                // the custom code from running.
                try {
                    String code_src_str = SharedPrefs.getString(getApplicationContext(),"code_src", "");
                    if (!TextUtils.isEmpty(code_src_str)){
                        view.evaluateJavascript("javascript:"+code_src_str, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                Logger.debug("value: "+value);
                                // The page hook runs only after the custom code has been evaluated
                                // and returned, so onLoadBySeltelor can rely on what that code
                                // defines.
                                view.loadUrl("javascript:onLoadBySeltelor('"+url+"');");
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }


            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // The interceptor may serve a local response for this URL; null falls through to
                // the normal network load. Both overloads exist so older and newer API levels
                // behave the same.
                WebResourceResponse content = ResourceInterceptor.intercept(getApplicationContext(), url);
                if(content!=null) return content;
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse content = ResourceInterceptor.intercept(getApplicationContext(), url);
                if(content!=null) return content;
                return super.shouldInterceptRequest(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The address bar follows each clicked link before routing.
                urlEdit.setText(request.getUrl().toString());
                // routeUrl always returns true, so the super call below is never reached and the
                // WebView never navigates by itself.
                if (routeUrl(view,request.getUrl().toString())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                urlEdit.setText(url);
                if (routeUrl(view,url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);

        urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action is handled; other editor actions return false and keep their
                // default behaviour.
                if (actionId== EditorInfo.IME_ACTION_GO) {
                    url = urlEdit.getText().toString();
                    if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                        url = "http://"+url;
                    }
                    webView.loadUrl(url);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * http and https links load in this WebView; any other scheme is handed to whatever app
     * handles ACTION_VIEW for that URI.
     */
    private boolean routeUrl(WebView view, String url) {
        try {
            String urlLower = url.toLowerCase();
            if (urlLower.startsWith("http:") || urlLower.startsWith("https:")) {
                view.loadUrl(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            showToast("若链接无法打开，请尝试安装对应的APP");
            return true;
        }
    }

    /**
     * Errors from the settings calls show a toast with the exception type instead of closing the
     * screen.
     */
    private void configureWebView() {
        try{
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setAllowFileAccess(true); // 允许访问文件
            webView.getSettings().setLoadsImagesAutomatically(true); // 支持自动加载图片
            webView.getSettings().setLoadWithOverviewMode(true);

            // An empty setting keeps the WebView's default user agent.
            String ua_select = SharedPrefs.getString(getApplicationContext(),"ua_select", "");
            if(!TextUtils.isEmpty(ua_select))
                webView.getSettings().setUserAgentString(ua_select);


            // Exposes JsBridge to page scripts as the global "seltelor", which the source button
            // and injected code rely on.
            webView.addJavascriptInterface(new JsBridge(this, webView), "seltelor");
        } catch(Exception e) {
            e.printStackTrace();
            showToast("Exception: "+e.getClass().getSimpleName());
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the screen only when no earlier page is
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the WebView after the activity's own teardown; it must not be used afterwards,
        // and the timer is already stopped by onPause.
        webView.destroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh timer while the screen is not visible, so no reloads or page calls
        // happen in the background.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the first tick one delay after each resume; onPause removed the previous one, so
        // only one loop runs at a time.
        handler.postDelayed(refreshTask, refreshDelay);
    }
}
