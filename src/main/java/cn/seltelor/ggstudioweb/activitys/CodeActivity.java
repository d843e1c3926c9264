/*
 * Hosts a web code editor in a WebView and keeps one script in SharedPrefs. onCreate configures
 * the WebView, registers SaveCodeBridge as seltelor and loads the editor page under
 * AppConfig.baseUrl. When a page finishes loading, the stored code is pushed into it through
 * setSaveCode. Script that calls seltelor.saveCode has its code and src stored under the keys code
 * and code_src, and code is the same key read on load.
 */
package cn.seltelor.ggstudioweb.activitys;

import lib.common.config.AppConfig;
import lib.common.ui.base.BaseActivity;
import lib.common.utils.JsBridge;
import lib.common.utils.SharedPrefs;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import cn.seltelor.ggstudioweb.R;

@Deprecated
public class CodeActivity extends BaseActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);//左上角的返回按钮
        }

        webView = findViewById(R.id.webView);
        // initWebSettings must run first: it enables JavaScript, which both the bridge and the
        // evaluateJavascript call depend on, and it also binds JsBridge to seltelor.
        initWebSettings();
        // Registered after initWebSettings, so this object takes over the seltelor name from
        // JsBridge and page script reaches saveCode through it.
        webView.addJavascriptInterface(new SaveCodeBridge(), "seltelor");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reads the saved script on every page finish, so a reload restores it too; an
                // empty value leaves the editor as it was loaded.
                code = SharedPrefs.getString(getApplicationContext(), "code", "");
                if (!TextUtils.isEmpty(code)) {
                    // JSONObject.quote turns the text into a JavaScript string literal, so say
                    // "hi" is passed as "say \"hi\"" and embedded quotes or newlines cannot end
                    // the call early.
                    webView.evaluateJavascript("setSaveCode(" + JSONObject.quote(code) + ");", null);
                }
                hideLoading();
            }

        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Taking focus on press and release lets the editor receive keyboard input;
                // returning false leaves the event to the WebView's own handling.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocusFromTouch();
                    }
                }
                return false;
            }
        });


        webView.loadUrl(AppConfig.baseUrl + "ggstudioweb/CodeMirror/code_editor.html");

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only runs the page's saveCodeClick function; nothing is stored here unless page
                // script then calls saveCode.
                webView.loadUrl("javascript:saveCodeClick();");
            }
        });
    }

    private String code = "";


    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        try {
            //支持javascript
            webView.getSettings().setJavaScriptEnabled(true);
            //hide zoom buttons
            //设置适应 Html 的 viewport 标签标准
            //自适应屏幕
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.addJavascriptInterface(new JsBridge(this, webView), "seltelor");
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("Exception: " + e.getClass().getSimpleName());
        }
    }

    public class SaveCodeBridge {
        @JavascriptInterface
        public void saveCode(String code, String src) {
            try {
                // Null from script is stored as an empty string, which onPageFinished treats as
                // nothing saved; src is stored unchanged.
                if (code == null) {
                    code = "";
                }
                SharedPrefs.putString(CodeActivity.this.getApplicationContext(), "code", code);
                SharedPrefs.putString(CodeActivity.this.getApplicationContext(), "code_src", src);
                showToast(R.string.save_succ);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


}
