/*
 * Runs one tab's page inside a fragment, with a WebView that is set up, given the JavaScript
 * bridge and loaded with the tab's URL in onCreateView. Its WebView callbacks copy each page's URL
 * and title into the shared WebTab, send console output to the browser activity, save a history
 * row when a page finishes, and inject the matching scripts at page start and again at page
 * finish. Toolbar updates go through browser(), so a tab in the background still updates its
 * WebTab but not the screen. The fragment must be made through newInstance, because onCreateView
 * reads the tab right away.
 */
package web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ads.ScriptManager;
import app.core.ui.script.ScriptHelper;
import bridge.JsBridge;
import cn.seltelor.ggstudioweb.BrowserActivity;
import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.R;
import cn.seltelor.ggstudioweb.bean.CodeBean;
import cn.seltelor.ggstudioweb.bean.ConsoleMessageBean;
import cn.seltelor.ggstudioweb.bean.HistoryBean;
import lib.common.util.ResourceInterceptor;

/** The page of one tab: its WebView runs the matching enabled scripts at their runtime, page start or page loaded. */
public class WebFragment extends Fragment {
    /**
     * Set only by newInstance; onCreateView and every WebView callback use it without a null
     * check, so a fragment made any other way fails on its first use.
     */
    private WebTab tab;
    private WebView webView;
    /**
     * Emptied at each page start, then filled by both runScripts calls, so after a page finishes
     * it holds the started scripts followed by the finished ones, e.g. one of each gives two
     * entries.
     */
    private final List<CodeBean> codeList = new ArrayList<>();

    public static WebFragment newInstance(WebTab tab) {
        WebFragment fragment = new WebFragment();
        fragment.tab = tab;
        // The back-link lets WebTab.getFragment hand this fragment out once an activity has added
        // it.
        tab.fragment = fragment;
        return fragment;
    }

    public WebView getWebView() {
        return webView;
    }

    /** The scripts that ran on the current page. */
    public List<CodeBean> getCodeList() {
        return codeList;
    }

    /** Navigates to the URL (an address without scheme gets http://, other text is searched for). */
    public void reload(String url) {
        // webView exists only after onCreateView, so this must not be called before the view is
        // created.
        webView.loadUrl(UrlUtils.toWebUrl(getContext(), url));
    }

    /** The browser screen while this tab is the current one, else null. */
    private BrowserActivity browser() {
        // getActivity is checked on every call, so a tab that is not the current one, or a
        // fragment that is detached, gets null and leaves the toolbar alone.
        return getActivity() instanceof BrowserActivity && TabManager.getInstance().getCurrentTab() == tab
                ? (BrowserActivity) getActivity() : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = view.findViewById(R.id.webView);
        WebViewHelper.init(webView);
        // Applied before the first load at the end of this method, so the first request already
        // carries the chosen agent; onResume sets it again later.
        if (BrowserActivity.userAgent != null) {
            webView.getSettings().setUserAgentString(BrowserActivity.userAgent);
        }
        // The interface is registered before any page loads, so it is already present when the
        // first page runs.
        webView.addJavascriptInterface(new JsBridge(getActivity(), webView), "seltelor");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console lines are logged from every tab, not only the current one, since only
                // the activity type is checked here.
                if (getActivity() instanceof BrowserActivity) {
                    ((BrowserActivity) getActivity()).appendLog(new ConsoleMessageBean(consoleMessage));
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title is stored even for a background tab, so the tab list can show it when
                // no toolbar update happens.
                tab.title = title;
                if (browser() != null) {
                    browser().setTitleText(title);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The order matters: the URL is stored and the list emptied before the started
                // scripts are added, so the script count covers only the new page.
                tab.url = url;
                codeList.clear();
                // init is called on every page start, before getScripts, so the lookup works on
                // the script set as it is at this navigation.
                ScriptManager.getInstance().init();
                runScripts(url, "onPageStarted");
                if (browser() != null) {
                    browser().setUrlText(url);
                    browser().updateScriptCount();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                tab.url = url;
                // An empty title from the view would overwrite the one onReceivedTitle already
                // stored, so it is skipped.
                if (!TextUtils.isEmpty(view.getTitle())) {
                    tab.title = view.getTitle();
                }
                // Runs after url and title are updated, so the history row gets the final values;
                // each finished load saves a new row.
                recordVisit();
                // The finished scripts are added to those already in codeList from page start, so
                // the count shown next covers both runtimes.
                runScripts(url, "onPageFinished");
                if (browser() != null) {
                    browser().setTitleText(tab.title);
                    browser().setUrlText(url);
                    browser().updateScriptCount();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The interceptor gets the application context; a null answer means it does not
                // handle the URL, and the request falls back to the default loading.
                WebResourceResponse response = ResourceInterceptor.intercept(view.getContext().getApplicationContext(), request.getUrl().toString());
                return response != null ? response : super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself.
                if (UrlUtils.isWebUrl(url)) {
                    return false;
                }
                try {
                    // Any other URL goes to the system as ACTION_VIEW; if no app can take it, a
                    // toast appears instead of an error page, and in both cases true keeps the
                    // WebView from navigating.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(view.getContext(), R.string.tip_open_scheme_by_third_party, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        // The first load comes after both clients are set, so its page start and page finish
        // callbacks run the scripts and record the visit.
        reload(tab.url);
        return view;
    }

    /** Applies the browser's current user agent (null: the WebView's own) each time the tab resumes. */
    @Override
    public void onResume() {
        // onResume always follows onCreateView, so webView is set; the value read here replaces
        // the static one applied at creation.
        super.onResume();
        if (getActivity() instanceof BrowserActivity) {
            webView.getSettings().setUserAgentString(((BrowserActivity) getActivity()).getUserAgent());
        }
    }

    private void recordVisit() {
        if (tab.inPrivate) {
            return;
        }
        HistoryBean visit = new HistoryBean();
        visit.title = tab.title;
        visit.url = tab.url;
        // The time is in epoch milliseconds.
        visit.time = System.currentTimeMillis();
        try {
            // A failed save is only printed and the page goes on loading; a private tab never gets
            // this far.
            MainApplication.getInstance().getDb().save(visit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Runs the enabled scripts that match the page at this runtime, their required libraries first. */
    private void runScripts(String url, String runtime) {
        List<CodeBean> scripts = ScriptManager.getInstance().getScripts(url, runtime);
        // Every matched script is counted, even one whose require and code are both empty.
        codeList.addAll(scripts);
        StringBuilder js = new StringBuilder();
        // Two passes put every required library before any script body, e.g. A (require R, code a)
        // and B (code b) give R, then a, then b, each body followed by a newline; require code is
        // appended with no separator.
        for (CodeBean script : scripts) {
            if (!TextUtils.isEmpty(script.require)) {
                js.append(ScriptHelper.getRequireCode(script.require));
            }
        }
        for (CodeBean script : scripts) {
            if (!TextUtils.isEmpty(script.code)) {
                js.append(ScriptHelper.getCode(script.code)).append('\n');
            }
        }
        // Nothing is evaluated when no script has a require or a body; otherwise all of them go in
        // one evaluateJavascript call, and its result is ignored.
        if (js.length() > 0) {
            webView.evaluateJavascript(js.toString(), null);
        }
    }
}
