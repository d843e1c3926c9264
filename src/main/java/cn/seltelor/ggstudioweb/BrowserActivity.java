/*
 * Runs the browser's main screen: a title bar, a search home, a container holding one page
 * fragment per tab, a console log with a script runner, and a hidden helper page used as a second
 * JavaScript target. Navigation from every source (the search fields, incoming intents, QR scans,
 * history and bookmark results, the tab list and the more-menu) funnels into openPage. openPage
 * registers or selects the tab in the shared TabManager, hides and pauses every other fragment,
 * and shows or adds the chosen one. Scripts typed in the console go through executeJs into the
 * current tab's WebView, and results and console output flow back through appendLog into a capped
 * message list. onCreate must bind its views before the first openPage call, and onResume re-reads
 * the user-agent preference and re-dispatches the stored intent, which dispatchIntent then clears
 * so that it opens only once.
 */
package cn.seltelor.ggstudioweb;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ScriptListAdapter;
import adapter.TabListAdapter;

import adblock.AdBlocker;

import ads.AdLoader;
import ads.DayNightUtils;
import ads.LanguageUtils;
import ads.Logger;
import ads.PrefUtils;
import ads.RatingUtils;
import ads.ScriptManager;

import bridge.JsBridge;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import cn.seltelor.ggstudioweb.bean.CodeBean;
import cn.seltelor.ggstudioweb.bean.ConsoleMessageBean;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.king.zxing.CameraScan;

import config.AppConfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import razerdp.basepopup.QuickPopupBuilder;
import razerdp.basepopup.QuickPopupConfig;
import razerdp.widget.QuickPopup;

import razerdp.util.animation.AnimationHelper;
import razerdp.util.animation.TranslationConfig;

import web.CookieHandlerImpl;
import web.TabManager;
import web.UrlUtils;
import web.WebFragment;
import web.WebTab;

/**
 * Browser main screen.
 */
public class BrowserActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = BrowserActivity.class.getSimpleName();

    // 标题栏
    public View midLayout;
    public TextView titleView;
    public TextView urlView;
    public EditText searchTopView;
    public ImageView homeButton;
    public TextView scriptNumView;
    public TextView openedCountView;
    public ImageView moreButton;

    public CoordinatorLayout coordinatorLayout;
    // 页面内容展示区域
    public View webFragmentContent;

    // 搜索框
    public View searchLayout;
    public EditText searchView;

    // 控制台
    private View logLayout;
    private TextView logView;
    private EditText scriptInput;
    private WebView jsExecWebView;
    private View jsExecLayout;
    /**
     * Assigned in initJsExec and unregistered in onDestroy; it turns each received HTML fragment
     * into a page in jsExecWebView.
     */
    public BroadcastReceiver jsExecReceiver;

    // 创建一个线程池
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * True while the first-launch guide applies: onCreate loads it from the default preferences
     * key isFirst, which is true when absent, and adReceiver sets it back to false; the lock check
     * does nothing while it is true.
     */
    public boolean isFirstLaunch = false;
    /**
     * Activities are constructed on the main thread, so this handler posts lockCheckRunnable
     * there; onResume posts it and onDestroy removes any pending post.
     */
    public Handler handler = new Handler();
    /**
     * Runs once per post, 2000 ms after each onResume; it does not repost itself, so each resume
     * gives exactly one check.
     */
    public Runnable lockCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // The limit is 15 × 60 × 1000 = 900,000 ms. Since lastActiveTime starts at 0 and
            // onDestroy sets it back to 0, the first check after a fresh start always exceeds the
            // limit; lastActiveTime is stamped only when shouldLock returns true, and Math.abs
            // also catches a clock moved backwards by more than the limit.
            if (!isFirstLaunch) {
                // 15分钟未操作则认为不活跃
                if (Math.abs(System.currentTimeMillis() - lastActiveTime) > 15 * 60 * 1000) {
                    if (shouldLock()) {
                        lastActiveTime = System.currentTimeMillis();
                    }
                }
            }
        }
    };

    /**
     * Static, so every instance of this activity shares it and it survives recreation until
     * onDestroy resets it to 0.
     */
    private static long lastActiveTime = 0;
    /**
     * Set in onResume from the ua preference: null when the stored value is Default in any letter
     * case, the stored text otherwise; an empty stored value leaves the previous value in place.
     */
    public static String userAgent = null;

    /**
     * Newest message first: appendLog inserts at index 0 and trims the list, and the clear button
     * empties it together with logView.
     */
    public List<ConsoleMessageBean> consoleMessages = new ArrayList<>();

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * 加载分析Intent
     */
    public final void dispatchIntent(Intent intent) {
        // An empty action returns at once; the custom postLink action opens EXTRA_TEXT directly,
        // while process-text, web-search, view and send actions each supply a URL or query. After
        // a page is opened the stored intent's action is cleared, so the next onResume, which
        // calls this method again, finds no action and opens nothing twice.
        String action = intent.getAction();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String url = "";

        if (TextUtils.isEmpty(action)) {
            Logger.d(TAG, "dispatchIntent action is empty");
            return;
        } else if ("postLink".equals(action)) {
            // Cleared before opening, as in the generic branch below, so a later onResume does not
            // reopen the same link.
            getIntent().setAction("");
            WebTab tab = new WebTab();
            tab.url = text;
            openPage(tab, false);
            return;
        } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_PROCESS_TEXT)) {
            // The text is read from getIntent() rather than the argument; onResume passes
            // getIntent(), so both are the same intent there.
            url = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
        } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_WEB_SEARCH)) {
            String keyword = intent.getStringExtra(SearchManager.QUERY);
            // requireNonNull throws when the query or data is missing; onResume wraps this call in
            // a try, so such an intent is printed and skipped rather than crashing the screen.
            url = Objects.requireNonNull(keyword);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = getIntent().getData();
            url = Objects.requireNonNull(data).toString();
        } else if (text != null && action.equals(Intent.ACTION_SEND)) {
            url = text;
        }

        if (!TextUtils.isEmpty(url)) {
            getIntent().setAction("");
            WebTab tab = new WebTab();
            tab.url = url;
            openPage(tab, false);
        }
    }

    /**
     * 获取当前网页地址
     */
    public String getCurrentUrl() {
        // Returns the live address of the current tab's WebView, or an empty string when there is
        // no current tab or it has no fragment yet.
        WebTab tab = TabManager.getInstance().getCurrentTab();
        if (tab != null) {
            WebFragment fragment = tab.getFragment(this);
            if (fragment != null) {
                return fragment.getWebView().getUrl();
            }
        }
        return "";
    }

    /**
     * 获取广告配置信息
     */
    public final void initAdConfig() {
        // The loader is created for a config request that carries this app's package name; its
        // listener applies each received config and then stores it in the cache.
        AdLoader.Cache cache = new AdLoader.Cache(getApplicationContext());
        AdLoader loader = AdLoader.create(this, "http://console.webtool.example/api/common/config?appid=YOUR_APP_ID&package_name=" + getPackageName(), AppConfig.CONFIG_OPTIONS);
        loader.setListener(new AdLoader.Listener() {
            @Override
            public void onConfigLoaded(AdLoader.Config config) {
                // applyConfig is posted to the UI thread with runOnUiThread, while cache.save runs
                // immediately on whatever thread delivered the callback, so the save can finish
                // before the config is applied.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.applyConfig(config, false);
                    }
                });
                // 缓存配置
                cache.save(config);
            }
        });

        // adReceiver's only effect is to end the first-launch state, which lets lockCheckRunnable
        // act on its next run; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(adReceiver, new IntentFilter("cn.seltelor.ad.SHOW_ACTION"));
    }

    /**
     * Clears isFirstLaunch whenever the ad show broadcast arrives; the intent's content is
     * ignored.
     */
    public BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isFirstLaunch = false;
        }
    };

    /**
     * 初始化控制台和日志查看器
     */
    public final void initLogViews() {
        // 初始化日志查看器
        logLayout = findViewById(R.id.log_layout);
        // Wires the console panel: close hides it, up and down jump to either end, clear empties
        // the list and the view, and the run button or the keyboard's send action passes the input
        // text to executeJs. The log view scrolls by itself and starts bottom-aligned so new lines
        // appear at the bottom.
        logView = findViewById(R.id.log_view);
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());
        logView.setGravity(Gravity.BOTTOM);
        scriptInput = findViewById(R.id.script);

        // 日志关闭事件
        findViewById(R.id.log_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logLayout.setVisibility(View.GONE);
            }
        });

        // 向上跳转按钮
        findViewById(R.id.log_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to top gravity before scrolling to 0 keeps a short log pinned to the
                // top after jumping up.
                logView.setGravity(Gravity.TOP);
                logView.scrollTo(0, 0);
            }
        });

        // 向下跳转按钮
        findViewById(R.id.log_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    logView.setGravity(Gravity.BOTTOM);
                    // Estimates content height as lines times line height: 50 lines of 20 px give
                    // 1000 px, and with a 400 px view the scroll goes to 1000 − 400 + 40 = 640,
                    // leaving two lines of margin. A log shorter than the view is not scrolled.
                    int offset = logView.getLineCount() * logView.getLineHeight();
                    if (offset > logView.getHeight()) {
                        logView.scrollTo(0, offset - logView.getHeight() + 2 * logView.getLineHeight());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // 清除日志
        findViewById(R.id.log_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both keeps list and view in step; appendLog rebuilds the view from the
                // list only when it trims.
                consoleMessages.clear();
                logView.setText("");
            }
        });

        // 执行Js脚本
        findViewById(R.id.run).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeJs(scriptInput.getText().toString());
            }
        });

        scriptInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action runs the script, but true is returned for every action, so
                // the field consumes all editor actions, including the ones it ignores.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    executeJs(scriptInput.getText().toString());
                }
                return true;
            }
        });
    }

    /**
     * 初始化JS执行WebView
     */
    public final void initJsExec() {
        // Prepares the hidden helper WebView with JavaScript and DOM storage on; zoom, file
        // access, automatic image loading, database, app cache and HTTP cache off; and mixed
        // content always allowed.
        try {
            jsExecWebView = findViewById(R.id.main_thread_js_exec);
            jsExecLayout = findViewById(R.id.main_thread_js_exec_layout);

            jsExecWebView.getSettings().setJavaScriptEnabled(true);
            jsExecWebView.getSettings().setSupportZoom(false);
            jsExecWebView.getSettings().setBuiltInZoomControls(false);
            jsExecWebView.getSettings().setDisplayZoomControls(false);
            jsExecWebView.getSettings().setAllowFileAccess(false);
            jsExecWebView.getSettings().setLoadsImagesAutomatically(false);
            jsExecWebView.getSettings().setLoadWithOverviewMode(true);
            jsExecWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            jsExecWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            jsExecWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            jsExecWebView.getSettings().setAllowContentAccess(true);
            jsExecWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            jsExecWebView.getSettings().setDomStorageEnabled(true);
            jsExecWebView.getSettings().setDatabaseEnabled(false);
            jsExecWebView.getSettings().setAppCacheEnabled(false);

            // 注册JsBridge
            jsExecWebView.addJavascriptInterface(new JsBridge(BrowserActivity.this, jsExecWebView, webFragmentContent, true), "seltelor");

            // The JsBridge registered just above is exposed to pages in this WebView as
            // window.seltelor and is handed the page content area. Console messages from the
            // helper page go into the same log as script results, through appendLog, and returning
            // the super result keeps the default handling.
            jsExecWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage != null) {
                        ConsoleMessageBean consoleMessageBean = new ConsoleMessageBean(consoleMessage);
                        Logger.d(TAG, consoleMessageBean.toString());
                        appendLog(consoleMessageBean);
                    }
                    return super.onConsoleMessage(consoleMessage);
                }
            });

            // Receives a local broadcast whose data extra is head content, wraps it in a full page
            // with a fixed viewport and a colored full-screen body, and loads it. The layout is
            // shown only when that content is non-empty, which is the visibility executeJs checks
            // before forwarding results here.
            jsExecReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String body = intent.getStringExtra("data");
                        StringBuffer sb = new StringBuffer();
                        sb.append("<!DOCTYPE html>");
                        sb.append("<html>");
                        sb.append("<head>");
                        sb.append("<meta charset='utf-8'>");
                        sb.append("<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'>");
                        // A missing data extra makes body null, which StringBuffer appends as the
                        // text null; the layout is then hidden below.
                        sb.append(body);
                        sb.append("</head>");
                        sb.append("<body style='background-color:#2D9744;width:100vw;height:100vh;'>");
                        sb.append("</body>");
                        sb.append("</html>");
                        String html = sb.toString();
                        Logger.d(TAG, html);
                        // Passing the page as base64 keeps characters such as the '#' in the
                        // inline style from being read as URL syntax by loadData.
                        jsExecWebView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html", "base64");
                        if (!TextUtils.isEmpty(body)) {
                            jsExecLayout.setVisibility(View.VISIBLE);
                        } else {
                            jsExecLayout.setVisibility(View.GONE);
                        }
                    }

                }
            };

            // Registered with the application context's local broadcast manager under the
            // main-thread exec action; onDestroy unregisters it.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    jsExecReceiver,
                    new IntentFilter("cn.seltelor.ggstudioweb.main_thread_js_exec")
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 执行Js脚本
     */
    public void executeJs(String js) {
        // Runs js in the current tab's WebView and, when the result arrives, logs it and hands it
        // to the page-defined G_execCallback, both in that tab and, if the helper layout is
        // visible, in the helper page. Nothing happens without a current tab, and exceptions such
        // as a missing fragment are printed.
        WebTab tab = TabManager.getInstance().getCurrentTab();
        if (tab != null) {
            try {
                WebFragment fragment = tab.getFragment(BrowserActivity.this);

                fragment.getWebView().evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase("null")) {
                            ConsoleMessageBean consoleMessageBean = new ConsoleMessageBean(ConsoleMessage.MessageLevel.LOG.toString(), value, 0);
                            appendLog(consoleMessageBean);
                        }

                        // 结果作为转义后的字符串字面量传入回调
                        String quotedValue = JSONObject.quote(value);

                        // 调用原页面的执行回调
                        fragment.getWebView().evaluateJavascript("if(window.G_execCallback){G_execCallback(" + quotedValue + ");}else{console.log('G_execCallback not find!');}", null);

                        // 执行回调到临时js
                        if (jsExecLayout.getVisibility() == View.VISIBLE) {
                            // JSONObject.quote turns the result into a JavaScript string literal,
                            // so each callback always receives a string: the result 2 becomes "2",
                            // and a string result keeps its JSON quotes, escaped inside the
                            // literal. The same expression runs in both pages, and each page logs
                            // a console message when it defines no G_execCallback.
                            jsExecWebView.evaluateJavascript("if(window.G_execCallback){G_execCallback(" + quotedValue + ");}else{console.log('G_execCallback not find!');}", null);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void openQrScanner() {
        // With the camera permission already granted the scanner opens at once with request code
        // 9000; otherwise a confirm dialog asks first, and only its positive button starts the
        // request. A full grant opens the scanner, a partial grant only shows a toast, and a
        // permanent denial opens the system permission settings for the denied permissions.
        if (!XXPermissions.isGranted(this, Permission.CAMERA)) {
            showConfirmDialog(R.string.permission_title, R.string.permission_camera, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    XXPermissions.with(BrowserActivity.this).permission(Permission.CAMERA).request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                showToast(R.string.permission_granted);
                                startActivityForResult(new Intent(BrowserActivity.this, QRCodeActivity.class), 9000);
                            } else {
                                showToast("\u83b7\u53d6\u90e8\u5206\u6743\u9650\u6210\u529f\uff0c\u4f46\u90e8\u5206\u6743\u9650\u672a\u6b63\u5e38\u6388\u4e88");
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            if (never) {
                                showToast(R.string.permission_denied);
                                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                try {
                                    XXPermissions.startPermissionActivity(BrowserActivity.this, permissions);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                showToast("\u83b7\u53d6\u6743\u9650\u5931\u8d25");
                            }
                        }
                    });
                }
            }, null);
        } else {
            startActivityForResult(new Intent(this, QRCodeActivity.class), 9000);
        }
    }

    public void setTitleText(String title) {
        // Any title update makes the title bar visible again after showSearchHome or a tap on it
        // hid it; a null or empty title shows as blank.
        if (midLayout != null && midLayout.getVisibility() != View.VISIBLE) {
            midLayout.setVisibility(View.VISIBLE);
        }

        if (titleView != null) {
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            } else {
                titleView.setText("");
            }
        }
    }

    public void setUrlText(String url) {
        // Like setTitleText, but also hides the top search field and copies the address into it,
        // so that tapping the title bar later starts editing from the current address.
        if (midLayout != null && midLayout.getVisibility() != View.VISIBLE) {
            midLayout.setVisibility(View.VISIBLE);
        }

        if (urlView != null) {
            if (!TextUtils.isEmpty(url)) {
                urlView.setText(url);
            } else {
                urlView.setText("");
            }
        }

        if (searchTopView != null) {
            if (searchTopView.getVisibility() != View.INVISIBLE) {
                searchTopView.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(url)) {
                searchTopView.setText(url);
            } else {
                searchTopView.setText("");
            }
        }
    }

    public void showSearchHome() {
        // Swaps the page area and title bar for the search home; tabs and their fragments stay as
        // they are, and the next openPage reverses this.
        searchLayout.setVisibility(View.VISIBLE);
        webFragmentContent.setVisibility(View.GONE);
        midLayout.setVisibility(View.GONE);
    }

    public void showOpenedPages() {
        // Shows the open tabs in a bottom sheet; the empty listeners exist so that the true flag
        // closes the popup when the backdrop or the close button is tapped.
        QuickPopup popup = QuickPopupBuilder.with(this)
                .contentView(R.layout.popup_list)
                .config(new QuickPopupConfig()
                        .gravity(Gravity.BOTTOM)
                        .withShowAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.FROM_BOTTOM).toShow())
                        .withDismissAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss())
                        .withClick(R.id.black_view, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, true)
                        .withClick(R.id.popup_close, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, true)
                )
                .show();
        TextView titleView = popup.findViewById(R.id.popup_title);
        titleView.setText(R.string.popup_title_webobj_list);

        RecyclerView rcList = popup.findViewById(R.id.recyclerView);
        rcList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rcList.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
        TabListAdapter mAdapter = new TabListAdapter();
        mAdapter.addChildClickViewIds(R.id.close);
        // tabs is read once here and used to resolve close clicks by position, while the displayed
        // list is refreshed from TabManager after each removal.
        List<WebTab> tabs = TabManager.getInstance().getTabs();
        mAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                Logger.d(TAG, "onItemChildClick position = " + position);
                try {
                    // Closing a tab updates both counters; if no tab is current afterwards, the
                    // removed tab's WebView is paused and destroyed and the search home is shown,
                    // otherwise the new current tab is brought to the front without a reload.
                    if (view.getId() == R.id.close) {
                        WebTab tab = tabs.get(position);
                        TabManager.getInstance().removeTab(tab);
                        updateOpenedCount();
                        updateScriptCount();
                        if (TabManager.getInstance().getCurrentTab() == null) {
                            if (tab != null) {
                                WebFragment fragment = tab.getFragment(BrowserActivity.this);
                                if (fragment != null) {
                                    fragment.getWebView().onPause();
                                    fragment.getWebView().destroy();
                                }
                            }
                            showSearchHome();
                        } else {
                            openPage(TabManager.getInstance().getCurrentTab(), false);
                        }

                        adapter.setList(TabManager.getInstance().getTabs());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The position is looked up in TabManager's list, the same source the adapter was
                // filled from.
                openPage(TabManager.getInstance().getTabs().get(position), false);
                popup.dismiss();
            }
        });
        rcList.setAdapter(mAdapter);
        mAdapter.setList(TabManager.getInstance().getTabs());
    }

    public void appendLog(ConsoleMessageBean bean) {
        // Appends to the view and stores at the front of the list while holding the activity's
        // lock; before initLogViews has bound the view, the message is dropped entirely.
        if (logView != null) {
            synchronized (BrowserActivity.this) {
                logView.append(Html.fromHtml(bean.toHtml() + "<br/>", Html.FROM_HTML_MODE_COMPACT));
                consoleMessages.add(0, bean);

                // 最多保留300条
                if (consoleMessages.size() > 300) {
                    // Trimming starts once the list passes 300: at 301 entries the newest 100,
                    // indices 0 to 99, are kept and the view is rebuilt from index 99 down to 0,
                    // so the oldest kept line is on top and the newest at the bottom, as appends
                    // would have left them.
                    consoleMessages = new ArrayList<>(consoleMessages.subList(0, 100));
                    StringBuilder sb = new StringBuilder("");
                    for (int i = consoleMessages.size() - 1; i >= 0; i--) {
                        sb.append(consoleMessages.get(i).toHtml() + "<br/>");
                    }
                    logView.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT));
                }
            }
        }
    }

    public void updateOpenedCount() {
        // Shows the tab count as text: 0 to 9 as digits, 10 or more as 9+.
        int count = TabManager.getInstance().getTabCount();
        if (count > 9) {
            openedCountView.setText("9+");
        } else {
            openedCountView.setText(String.valueOf(count));
        }
    }

    public void showMoreMenu() {
        // Builds the top-right menu; every item uses the true flag, so the popup closes after any
        // tap. Items that need a page act on the current tab and do nothing when there is none.
        QuickPopupBuilder.with(this)
                .contentView(R.layout.popup_more)
                .config(new QuickPopupConfig()
                        .gravity(Gravity.TOP | Gravity.RIGHT)
                        .withShowAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.FROM_RIGHT).toShow())
                        .withDismissAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.TO_RIGHT).toDismiss())
                        .withClick(R.id.black_view, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, true)
                        .withClick(R.id.goto_home, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // With a current tab the home page for the current language is
                                    // loaded into its WebView, keeping the tab; without one a new
                                    // tab is opened on that page.
                                    WebTab tab = TabManager.getInstance().getCurrentTab();
                                    if (tab != null) {
                                        WebFragment fragment = tab.getFragment(BrowserActivity.this);
                                        String url = "http://www.webtool.example/browser/v2/home.php?lang=" + LanguageUtils.getLanguage();
                                        fragment.getWebView().loadUrl(url);
                                    } else {
                                        WebTab newTab = new WebTab();
                                        newTab.url = "http://www.webtool.example/browser/v2/home.php?lang=" + LanguageUtils.getLanguage();
                                        openPage(newTab, false);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        }, true)
                        .withClick(R.id.qrcode_scan, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openQrScanner();
                            }
                        }, true)
                        .withClick(R.id.back, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebTab tab = TabManager.getInstance().getCurrentTab();
                                if (tab != null) {
                                    WebFragment fragment = tab.getFragment(BrowserActivity.this);
                                    // Back and forward only move when the WebView has history in
                                    // that direction.
                                    if (fragment != null && fragment.getWebView().canGoBack()) {
                                        fragment.getWebView().goBack();
                                    }
                                }
                            }
                        }, true)
                        .withClick(R.id.forward, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebTab tab = TabManager.getInstance().getCurrentTab();
                                if (tab != null) {
                                    WebFragment fragment = tab.getFragment(BrowserActivity.this);
                                    if (fragment != null && fragment.getWebView().canGoForward()) {
                                        fragment.getWebView().goForward();
                                    }
                                }
                            }
                        }, true)
                        .withClick(R.id.refresh, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebTab tab = TabManager.getInstance().getCurrentTab();
                                if (tab != null) {
                                    WebFragment fragment = tab.getFragment(BrowserActivity.this);
                                    if (fragment != null) {
                                        // Reloads through the fragment with the tab's stored url
                                        // rather than calling reload on the WebView directly.
                                        fragment.reload(tab.url);
                                    }
                                }
                            }
                        }, true)
                        .withClick(R.id.share_url, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebTab tab = TabManager.getInstance().getCurrentTab();
                                if (tab != null) {
                                    try {
                                        // Shares the tab's stored url as plain text through the
                                        // system chooser, titled with the app name.
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, tab.url);
                                        sendIntent.setType("text/plain");
                                        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }, true)
                        .withClick(R.id.copy_url, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebTab tab = TabManager.getInstance().getCurrentTab();
                                if (tab != null) {
                                    try {
                                        String url = tab.url;
                                        // 复制到剪贴板
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clipData = ClipData.newPlainText("url", url);
                                        clipboardManager.setPrimaryClip(clipData);
                                        showToast(R.string.copy_succ);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }, true)
                        .withClick(R.id.history, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // History and bookmarks hand a picked url back through
                                // onActivityResult, with request codes 9001 and 9002.
                                Intent it = new Intent(getApplicationContext(), HistoryActivity.class);
                                startActivityForResult(it, 9001);
                            }
                        }, true)
                        .withClick(R.id.source_code, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebTab tab = TabManager.getInstance().getCurrentTab();
                                if (tab != null) {
                                    Intent it = new Intent(BrowserActivity.this, WebSourceActivity.class);
                                    it.putExtra("title", tab.title);
                                    it.putExtra("url", tab.url);
                                    startActivity(it);
                                }
                            }
                        }, true)
                        .withClick(R.id.color_tool, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Captures the page area from the view's drawing cache, writes
                                    // it as a quality-100 JPEG to a fixed file in app storage,
                                    // replacing any earlier capture, and passes the file path to
                                    // the next screen. A null cache bitmap opens nothing, and the
                                    // cache is destroyed in finally whether or not the capture
                                    // worked.
                                    webFragmentContent.buildDrawingCache();
                                    Bitmap bitmap = webFragmentContent.getDrawingCache();
                                    if (bitmap != null) {
                                        File file = new File(BrowserActivity.this.getFilesDir(), "color_tool.jpg");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        file.createNewFile();
                                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                        FileOutputStream fos = new FileOutputStream(file);
                                        fos.write(os.toByteArray());
                                        fos.close();
                                        os.close();
                                        if (!bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }

                                        Intent it = new Intent(BrowserActivity.this, ColorToolActivity.class);
                                        it.putExtra("bitmap", file.getAbsolutePath());
                                        BrowserActivity.this.startActivity(it);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    webFragmentContent.destroyDrawingCache();
                                }
                            }
                        }, true)
                        .withClick(R.id.ocr_tool, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Same capture steps as the color tool, but into its own file
                                    // and for OcrToolActivity, so the two captures never overwrite
                                    // each other.
                                    webFragmentContent.buildDrawingCache();
                                    Bitmap bitmap = webFragmentContent.getDrawingCache();
                                    if (bitmap != null) {
                                        File file = new File(BrowserActivity.this.getFilesDir(), "ocr_tool.jpg");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        file.createNewFile();
                                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                        FileOutputStream fos = new FileOutputStream(file);
                                        fos.write(os.toByteArray());
                                        fos.close();
                                        os.close();
                                        if (!bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }

                                        Intent it = new Intent(BrowserActivity.this, OcrToolActivity.class);
                                        it.putExtra("bitmap", file.getAbsolutePath());
                                        BrowserActivity.this.startActivity(it);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    webFragmentContent.destroyDrawingCache();
                                }
                            }
                        }, true)
                        .withClick(R.id.console, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only shows the console; messages keep accumulating while it is
                                // hidden, since appendLog checks only that the view exists.
                                logLayout.setVisibility(View.VISIBLE);
                            }
                        }, true)
                        .withClick(R.id.bookmark, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent it = new Intent(getApplicationContext(), BookmarkActivity.class);
                                startActivityForResult(it, 9002);
                            }
                        }, true)
                        .withClick(R.id.add_bookmark, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebTab tab = TabManager.getInstance().getCurrentTab();
                                // With no tab the bookmark editor still opens, with an empty title
                                // and url.
                                String title = tab != null ? tab.title : "";
                                String url = tab != null ? tab.url : "";
                                Intent it = new Intent(BrowserActivity.this, BookmarkEditActivity.class);
                                it.putExtra("title", title);
                                it.putExtra("url", url);
                                startActivity(it);
                            }
                        }, true)
                        .withClick(R.id.script_mgr, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent it = new Intent(BrowserActivity.this, ScriptMgrActivity.class);
                                it.putExtra("isHide", true);
                                startActivity(it);
                            }
                        }, true)
                        .withClick(R.id.help, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent it = new Intent(BrowserActivity.this, WebActivity.class);
                                it.putExtra("title", getString(R.string.help));
                                // Opens the help page for the current language in WebActivity,
                                // with its share menu enabled.
                                StringBuilder url = new StringBuilder("http://www.webtool.example/browser/v2/doc.php?lang=");
                                url.append(LanguageUtils.getLanguage());
                                it.putExtra("url", url.toString());
                                it.putExtra("showShareMenu", true);
                                startActivity(it);
                            }
                        }, true)
                        .withClick(R.id.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent it = new Intent(BrowserActivity.this, SettingsActivity.class);
                                startActivity(it);
                            }
                        }, true)
                        .withClick(R.id.in_private, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 打开私隐标签页
                                WebTab tab = new WebTab();
                                // A private tab starts on the home page; inPrivate is set before
                                // openPage, which hands the tab to WebFragment.newInstance.
                                tab.url = "http://www.webtool.example/browser/v2/home.php?lang=" + LanguageUtils.getLanguage();
                                tab.inPrivate = true;
                                openPage(tab, false);
                            }
                        }, true)
                )
                .show();
    }

    public void updateScriptCount() {
        // Counts the scripts the current tab's fragment reports, 0 when there is no tab, fragment
        // or list, and shows 10 or more as 9+.
        WebTab tab = TabManager.getInstance().getCurrentTab();
        int count = 0;
        if (tab != null) {
            WebFragment fragment = tab.getFragment(BrowserActivity.this);
            if (fragment != null) {
                List<CodeBean> list = fragment.getCodeList();
                if (list != null) {
                    count = list.size();
                }
            }
        }

        if (count > 9) {
            scriptNumView.setText("9+");
        } else {
            scriptNumView.setText(String.valueOf(count));
        }
    }

    public void showScriptList() {
        // Lists the current tab's scripts in the same bottom sheet layout as the tab list; the
        // adapter gets a copy of the fragment's list, so adding or removing items there leaves the
        // fragment's list unchanged, and the badge is refreshed each time the sheet opens.
        QuickPopup popup = QuickPopupBuilder.with(this)
                .contentView(R.layout.popup_list)
                .config(new QuickPopupConfig()
                        .gravity(Gravity.BOTTOM)
                        .withShowAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.FROM_BOTTOM).toShow())
                        .withDismissAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss())
                        .withClick(R.id.black_view, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, true)
                        .withClick(R.id.popup_close, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, true)
                )
                .show();
        TextView titleView = popup.findViewById(R.id.popup_title);
        titleView.setText(R.string.popup_title_match_script);

        RecyclerView rcList = popup.findViewById(R.id.recyclerView);
        rcList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rcList.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
        ScriptListAdapter mAdapter = new ScriptListAdapter();
        List<CodeBean> list = new ArrayList<>();
        WebTab tab = TabManager.getInstance().getCurrentTab();
        if (tab != null) {
            WebFragment fragment = tab.getFragment(BrowserActivity.this);
            if (fragment != null) {
                List<CodeBean> beans = fragment.getCodeList();
                if (beans != null) {
                    list.addAll(beans);
                }
            }
        }
        // Click handling is set up by ScriptListAdapter with this activity and the copied list.
        ScriptListAdapter.bindItemListeners(this, mAdapter, list);
        rcList.setAdapter(mAdapter);
        mAdapter.setList(list);
        updateScriptCount();
    }

    public void openPage(WebTab tab, boolean reload) {
        // The fragment lookup decides the path: a tab with no fragment is new and is added to
        // TabManager, while an existing one is selected and, when reload is true, reloaded with
        // its url.
        WebFragment fragment = tab.getFragment(this);

        if (fragment == null) {
            TabManager.getInstance().addTab(tab);
        } else {
            TabManager.getInstance().selectTab(tab);
            if (reload) {
                tab.getFragment(this).reload(tab.url);
            }
        }
        // Switches from the search home to the page area before the transaction is built.
        searchLayout.setVisibility(View.GONE);
        webFragmentContent.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        boolean visible = false;
        if (getSupportFragmentManager().getFragments() != null) {
            // Hides every other fragment and pauses each WebFragment's WebView so background tabs
            // are paused; visible records whether the tab's fragment is already attached.
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (fragment != null && f.equals(fragment)) {
                    visible = true;
                    continue;
                }

                transaction.hide(f);
                if (f instanceof WebFragment) {
                    ((WebFragment) f).getWebView().onPause();
                }
            }
        }

        // An attached fragment is shown and resumed and the title bar is filled from the tab here;
        // otherwise a new fragment is added to the container and the title bar is left as it was.
        if (visible) {
            transaction.show(tab.getFragment(this));
            fragment.getWebView().onResume();
            setUrlText(tab.url);
            setTitleText(tab.title);
        } else {
            transaction.add(R.id.web_fragment_content, WebFragment.newInstance(tab));
        }
        // commitAllowingStateLoss lets this run even after the state has been saved, as can happen
        // when called from onActivityResult or onResume; the change can then be lost if the
        // activity is recreated.
        transaction.commitAllowingStateLoss();

        updateOpenedCount();
    }

    public final void checkMarketRating() {
        // Prompts only when RatingUtils allows it at 3.0, after more than 5 launches, and once the
        // stored next time has passed; with the default of 0 the first qualifying launch prompts.
        if (RatingUtils.shouldPrompt(3.0F) && RatingUtils.getLaunchCount() > 5) {
            long nextTime = PrefUtils.getLong(getApplicationContext(), "market_next_time", 0L);
            long nowTime = System.currentTimeMillis();
            if (nowTime > nextTime) {
                showConfirmDialog(R.string.market_title, R.string.market_msg, R.string.market_ok, R.string.market_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting defers the next prompt by 365 × 24 × 60 × 60 × 1000 =
                        // 31,536,000,000 ms, one year, and opens the store page; the int part
                        // 31,536,000 is multiplied by a long, so the product does not overflow.
                        dialog.dismiss();
                        // 1年后再弹市场评分
                        PrefUtils.putLong(getApplicationContext(), "market_next_time", System.currentTimeMillis() + 365 * 24 * 60 * 60 * 1000L);
                        // 跳转应用市场评分
                        RatingUtils.openMarket(getApplicationContext());
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining defers it by 30 days, 2,592,000,000 ms, which is correct only
                        // because the last factor is a long; as an int product it would pass
                        // 2,147,483,647 and overflow.
                        dialog.dismiss();
                        // 1个月后再弹市场评分
                        PrefUtils.putLong(getApplicationContext(), "market_next_time", System.currentTimeMillis() + 30 * 24 * 60 * 60 * 1000L);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // Request 9000 is the QR scanner: a URL result opens a new tab and any other text goes to
        // the result screen. 9001 and 9002 are history and bookmarks, whose returned url opens
        // only if UrlUtils.isUrl accepts it. A cancelled result or any other code does nothing.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 9000) {
            if (resultCode == RESULT_OK) {
                String result = CameraScan.parseScanResult(intent);
                if (UrlUtils.isUrl(result)) {
                    WebTab tab = new WebTab();
                    tab.url = result;
                    openPage(tab, false);
                } else {
                    Intent it = new Intent(BrowserActivity.this, QRCodeResultActivity.class);
                    it.putExtra("result", result);
                    startActivity(it);
                }
            }
        } else if (requestCode == 9001 || requestCode == 9002) {
            if (resultCode == RESULT_OK && intent != null) {
                String url = intent.getStringExtra("url");
                if (UrlUtils.isUrl(url)) {
                    WebTab tab = new WebTab();
                    tab.url = url;
                    openPage(tab, false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the current page's history; it leaves the screen only from the
        // search home, with no tab, with no WebView, or when the page cannot go back.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            WebTab tab = TabManager.getInstance().getCurrentTab();
            if (tab == null) {
                super.onBackPressed();
            } else if (tab.getFragment(this) != null && tab.getFragment(this).getWebView() != null) {
                if (tab.getFragment(this).getWebView().canGoBack()) {
                    tab.getFragment(this).getWebView().goBack();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the title bar hides it and shows the top search field in its place; setUrlText
        // swaps them back on the next address update.
        if (view.getId() == R.id.browser_home) {
            showSearchHome();
        } else if (view.getId() == R.id.opened) {
            showOpenedPages();
        } else if (view.getId() == R.id.script_num) {
            showScriptList();
        } else if (view.getId() == R.id.more) {
            showMoreMenu();
        } else if (view.getId() == R.id.mid_layout) {
            midLayout.setVisibility(View.INVISIBLE);
            searchTopView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // night is read from the new configuration before super runs; the day or night mode is
        // applied only when it agrees with DayNightUtils.isNightMode.
        boolean night = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        super.onConfigurationChanged(newConfig);
        // 监听系统深色模式切换
        if (night != DayNightUtils.isNightMode(getApplicationContext())) {
            return; // the mode chosen in Settings, not a switch of the system's
        }
        if (night) {
            DayNightUtils.applyNightMode(getApplicationContext());
        } else {
            DayNightUtils.applyDayMode(getApplicationContext());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters here: openPage touches searchLayout and webFragmentContent, so every view
        // is bound before the first page opens, and initJsExec hands webFragmentContent to its
        // bridge, so it also runs after that binding.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        midLayout = findViewById(R.id.mid_layout);
        // The title bar and top search field start invisible, keeping their space, until a page
        // sets the title or url.
        midLayout.setVisibility(View.INVISIBLE);
        midLayout.setOnClickListener(this);

        titleView = findViewById(R.id.title);
        urlView = findViewById(R.id.url);
        searchTopView = findViewById(R.id.search_top);
        searchTopView.setVisibility(View.INVISIBLE);
        homeButton = findViewById(R.id.browser_home);
        homeButton.setOnClickListener(this);
        scriptNumView = findViewById(R.id.script_num);
        scriptNumView.setOnClickListener(this);
        openedCountView = findViewById(R.id.opened);
        openedCountView.setOnClickListener(this);
        moreButton = findViewById(R.id.more);
        moreButton.setOnClickListener(this);

        searchLayout = findViewById(R.id.search_layout);
        searchView = findViewById(R.id.search);
        // One listener serves both search fields and acts only on the search action. The top field
        // reuses the current tab so the search replaces its page, while the home field always gets
        // a new tab. A URL opens as is, an empty field opens the home page, and other text goes to
        // the search engine from the search_engine preference, else a default chosen by whether
        // the language is zh; for example hello world becomes that prefix followed by
        // hello%20world.
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    WebTab tab = null;
                    String url = "";

                    if (v.getId() == R.id.search_top) {
                        tab = TabManager.getInstance().getCurrentTab();
                    }
                    if (tab == null) {
                        tab = new WebTab();
                    }

                    String key = v.getText().toString();
                    if (!TextUtils.isEmpty(key)) {
                        if (UrlUtils.isUrl(key)) {
                            url = key;
                        }
                    } else {
                        url = "http://www.webtool.example/browser/v2/home.php?lang=" + LanguageUtils.getLanguage();
                    }

                    // openPage is called with reload true, which reloads an existing tab's
                    // fragment with the new url; a new tab has no fragment and is simply added.
                    // The field is cleared afterwards.
                    if (!TextUtils.isEmpty(url)) {
                        tab.url = url;
                    } else {
                        String lang = LanguageUtils.getLanguage();
                        String engine = lang != null && lang.equalsIgnoreCase("zh") ? "https://www.baidu.com/s?wd=" : "https://www.google.com/search?q=";
                        engine = PrefUtils.getString(getApplicationContext(), "search_engine", engine);
                        url = String.format("%s%s", engine, Uri.encode(key));
                        tab.url = url;
                    }

                    openPage(tab, true);
                    v.setText("");
                    return true;
                } else {
                    return false;
                }
            }
        };

        searchView.setOnEditorActionListener(listener);
        searchTopView.setOnEditorActionListener(listener);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        webFragmentContent = findViewById(R.id.web_fragment_content);

        // A tab still current in TabManager is reopened; otherwise the first tab opens on the home
        // page in the current language.
        WebTab tab = TabManager.getInstance().getCurrentTab();
        if (tab == null) {
            WebTab newTab = new WebTab();
            newTab.url = "http://www.webtool.example/browser/v2/home.php?lang=" + LanguageUtils.getLanguage();
            openPage(newTab, false);
        } else {
            openPage(tab, false);
        }

        MainApplication.getInstance().setCallback(null);

        try {
            CookieSyncManager.createInstance(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // enable cookie
            CookieManager.getInstance().setAcceptCookie(true);
            // Cookies are accepted in WebViews and, through the process-wide default java.net
            // CookieHandler with the accept-all policy, in plain URL connections as well.
            CookieHandler.setDefault(new CookieHandlerImpl(null, CookiePolicy.ACCEPT_ALL));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 初始化/重新加载默认脚本
        // 重新加载广告规则
        executor.execute(() -> {
            // Runs on the single background thread, in order: script init, then deleting history
            // older than 6 × 30 × 24 × 3600 × 1000 = 15,552,000,000 ms, about 180 days, then ad
            // blocking per the blockAdIsChecked preference, which defaults to on. Anything queued
            // on executor later runs after this.
            ScriptManager.getInstance().init();
            // 清理半年前的历史记录
            UrlUtils.clearHistory(System.currentTimeMillis() - 6 * 30 * 24 * 3600 * 1000L, true);

            // 恢复屏蔽广告设置状态
            if (PrefUtils.getBoolean(getApplicationContext(), "blockAdIsChecked", true)) {
                AdBlocker.init();
                AdBlocker.enable();
            } else {
                AdBlocker.disable();
            }
        });

        // initLogViews runs before initJsExec, so console messages from the helper page have a log
        // view to go to; appendLog would drop them otherwise.
        initLogViews();

        isFirstLaunch = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isFirst", true);
        // The first-launch flag is read before initAdConfig registers the receiver that can clear
        // it.
        if (isFirstLaunch) {
            // 显示使用引导
            showGuide();
        }

        initAdConfig();

        checkMarketRating();

        // 初始化JS执行环境
        initJsExec();
    }

    @Override
    public void onDestroy() {
        // Resets the shared lastActiveTime, destroys every tab's WebView, unregisters both local
        // receivers, drops any pending lock check and releases the script manager.
        super.onDestroy();

        // 重置状态
        lastActiveTime = 0;

        // 关闭所有已打开窗口
        for (WebTab tab : TabManager.getInstance().getTabs()) {
            // Tabs stay in TabManager; only their WebViews are destroyed here.
            if (tab.getFragment(this) != null && tab.getFragment(this).getWebView() != null) {
                tab.getFragment(this).getWebView().destroy();
            }
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(jsExecReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(adReceiver);

        handler.removeCallbacks(lockCheckRunnable);

        ScriptManager.getInstance().release();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the following onResume, which Android calls after
        // onNewIntent, dispatch it.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user agent, the tab count and intent dispatch share one try, so a failure such as a
        // missing required extra in dispatchIntent is printed and the lock check below is still
        // scheduled.
        try {
            // 重新应用UA信息
            String ua = PrefUtils.getString(getApplicationContext(), "ua", "Default");
            if (!TextUtils.isEmpty(ua)) {
                if (ua.equalsIgnoreCase("Default")) {
                    userAgent = null;
                } else {
                    userAgent = ua;
                }
            }

            // 更新标签页数量
            updateOpenedCount();

            // 重新分发Intent，这一步主要是用来接收分享
            dispatchIntent(getIntent());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each resume schedules one lock check 2000 ms later; onDestroy removes a pending one.
        handler.postDelayed(lockCheckRunnable, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
