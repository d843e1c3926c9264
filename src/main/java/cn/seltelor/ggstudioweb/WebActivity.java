/*
 * Shows one web page given by the "url" extra, with an optional title, share menu and login token
 * header. The start page is loaded with the "seltelor" JavaScript bridge and, if requested, the
 * token. Every later navigation goes through handleUrl, which loads web links in this WebView and
 * hands other links to an outside app. For each web load it decides again whether the token header
 * and the bridge stay. That decision compares the target with the starting url, so both stay only
 * for pages of the start page's origin.
 */
package cn.seltelor.ggstudioweb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.util.HashMap;

import js.JsInterface;

import web.UrlUtils;
import web.WebViewHelper;

public class WebActivity extends BaseActivity {

    public String title, url;
    public boolean showShareMenu = false;

    public boolean addToken = false;

    /**
     * One map reused for every load: handleUrl adds or removes "token" before each loadUrl, so it
     * always matches the page being requested.
     */
    public HashMap<String, String> headers = new HashMap<>();

    public WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ((View) findViewById(R.id.back).getParent()).setVisibility(View.GONE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        showShareMenu = getIntent().getBooleanExtra("showShareMenu", false);
        // With addToken, the login token is sent as a header on same-origin loads, as long as a
        // user is logged in.
        addToken = getIntent().getBooleanExtra("addToken", false);
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }

        webView = findViewById(R.id.webView);
        WebViewHelper.init(webView);

        // The bridge is added before the first load because the start page is of its own origin by
        // definition.
        webView.addJavascriptInterface(new JsInterface(WebActivity.this, webView), "seltelor");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Both overloads send the URL to handleUrl; the String form is the one older
                // WebView versions call.
                return handleUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return handleUrl(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Each page start shows the loading view, and onPageFinished below hides it again.
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                hideLoading();
            }
        });

        if (addToken && MainApplication.getInstance().isLoggedIn()) {
            // The first load carries the token only when addToken is set and a user is logged in
            // at this moment.
            headers.put("token", MainApplication.getInstance().getLoginUser().getToken());
        }

        webView.loadUrl(url, headers);
    }

    /**
     * Always returns true, so the WebView never navigates on its own. Same-page links are reloaded
     * through loadUrl with the current headers, which is how the token follows each same-origin
     * page. If an exception occurs, such as no app being able to open a link, it is printed and
     * the navigation is dropped.
     */
    public final boolean handleUrl(WebView view, String url) {
        try {
            if (UrlUtils.isWebUrl(url)) {
                if (addToken && MainApplication.getInstance().isLoggedIn() && isSameOrigin(url)) {
                    headers.put("token", MainApplication.getInstance().getLoginUser().getToken());
                } else {
                    headers.remove("token");
                }
                // The bridge is for the pages of the start page's origin only
                if (isSameOrigin(url)) {
                    view.addJavascriptInterface(new JsInterface(WebActivity.this, view), "seltelor");
                } else {
                    view.removeJavascriptInterface("seltelor");
                }
                view.loadUrl(url, headers);
            } else {
                // Links the WebView does not load are handed to another app
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The intent is started with FLAG_ACTIVITY_NEW_TASK, so the outside app opens in
                // its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean isSameOrigin(String target) {
        // Compares against the url field read from the intent, not the page now shown, so the
        // trusted origin never changes during navigation.
        return UrlUtils.isSameOrigin(this.url, target);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The share item appears only when the opener set the showShareMenu extra.
        if (showShareMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_share, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_share) {
            try {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // Shares the WebView's current URL, which after navigation can differ from the url
                // the screen was opened with.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources()
                        .getText(R.string.app_name)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
