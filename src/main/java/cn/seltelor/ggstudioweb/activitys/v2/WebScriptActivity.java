/*
 * Hosts a WebView that loads a URL given by the starting Intent and runs the user's enabled
 * scripts on each page it loads. onResume reloads the script list from the database on a
 * background thread and hands it to the main-thread handler, which replaces the shared scripts
 * list. When a page finishes loading, the scripts matched to its URL are joined: their required
 * code runs first, then their main code runs after a configurable delay. Console output, page
 * events and script results all go to an on-screen log through appendLog. A once-a-second
 * watchdog, started in onResume and stopped in onPause, reloads the page when a timeout set by
 * scheduleReload runs out.
 */
package cn.seltelor.ggstudioweb.activitys.v2;

import app.core.model.ScriptEntity;
import app.core.config.UpdateState;
import app.core.ui.base.BaseActivity;
import app.core.ui.script.ScriptHelper;
import app.core.util.JsBridge;
import app.core.util.Logger;
import app.core.util.ResourceInterceptor;
import app.core.util.SharedPrefs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.R;
import cn.seltelor.ggstudioweb.WebSourceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhouzhuo.zzhorizontalprogressbar.ZzHorizontalProgressBar;

/**
 * 脚本模式
 */
public class WebScriptActivity extends BaseActivity
{

    /**
     * Loads the start URL and every followed link, and runs all injected scripts; onDestroy
     * destroys it last, after its pending callbacks are removed.
     */
    private WebView webView;
    /**
     * Set from the Intent extra in onCreate; the action bar title that follows comes from
     * onReceivedTitle for each page.
     */
    private String title = "";
    private String url = "";

    private View appBar;
    private String showMenu = "";
    private boolean headerEnabled = false;
    /**
     * Extra request headers sent with every loadUrl call this activity makes; onCreate fills them
     * once before the first load.
     */
    public Map<String, String> headers = new HashMap<>();
    private FrameLayout contentView;
    /**
     * Enabled scripts from the database, changed only on the main thread by the handler;
     * onPageFinished reads it to pick the scripts for each page.
     */
    private List<ScriptEntity> scripts = new ArrayList<>();
    /**
     * Messages are handled on the main thread, so background workers can pass results here without
     * touching views or the scripts list directly.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(@NonNull Message msg)
        {
            // Code 200 carries the result of the database query; the old list is cleared first, so
            // a null result leaves no scripts at all.
            if (msg.what == 200)
            {
                hideLoading();
                scripts.clear();
                if (msg.obj != null)
                {
                    scripts.addAll((List<ScriptEntity>) msg.obj);
                }

            } else if (msg.what == 500)
            {
                // Code 500 carries a short error text from refreshScripts; loading is hidden
                // either way so the loading view never stays up after a failure.
                hideLoading();
                if (msg.obj != null)
                {
                    showToast(msg.obj.toString());
                }
            }
            return false;
        }
    });
    private boolean fullScreen = false;

    private ActionBar actionBar = null;
    public ZzHorizontalProgressBar progressBar = null;


    /**
     * Wait between a page finishing and its main script code running; onCreate can replace it with
     * the stored "delay_run" setting.
     */
    private long delayMillis = 200;

    /**
     * The only main-code run waiting to fire; any newer page load cancels it so an old page's code
     * never runs on a newer page.
     */
    private ScriptRunnable pendingScript = null;

    /**
     * Runs one block of joined script code in the page and writes the value the script returns to
     * the log in red.
     */
    public class ScriptRunnable implements Runnable
    {
        private String code;

        public ScriptRunnable(String code)
        {
            this.code = code;
        }

        @Override
        public void run()
        {
            try
            {
                // The code gets a "javascript:" prefix, the same way as the required code in
                // onPageFinished.
                webView.evaluateJavascript("javascript:" + code, new ValueCallback<String>()
                {

                    @Override
                    public void onReceiveValue(String value)
                    {
                        appendLog("Run script: " + value, true);
                    }
                });
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private TextView logView;
    private View logViewLayout;
    /**
     * Running number printed before each log line; it keeps growing after old lines are trimmed,
     * so numbers stay unique for the life of the activity.
     */
    private int logCount = 0;
    /**
     * Holds at most the newest 100 log lines as HTML strings; appendLog rebuilds the whole view
     * from it each time.
     */
    private List<String> logLines = new ArrayList<>();

    /**
     * True only while the database query in refreshScripts runs; the finally block clears it even
     * when the query throws.
     */
    private boolean loadingScripts = false;

    /**
     * Hides the app bar and goes fullscreen again; onBackPressed posts it five seconds after
     * showing the bars while in fullscreen mode.
     */
    public Runnable hideBarsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                appBar.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads the stored settings, sets up the WebView and its clients, builds the headers, and then
     * loads the start URL; the clients must be set before loadUrl so the first page's events reach
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_v2);

        try
        {
        	
        	// 获取页面加载完成后延时时间
            String delayRun = SharedPrefs.getString(getApplicationContext(), "delay_run", "200ms");
            // The stored value carries an "ms" suffix, for example "200ms" becomes "200" and then
            // 200 milliseconds; a value that is not all digits, such as "1.5s", leaves the 200 ms
            // default.
            if (delayRun != null)
            {
                delayRun = delayRun.replaceAll("ms", "");
            }
            if (delayRun.matches("[0-9]{1,}"))
            {
                delayMillis = Long.parseLong(delayRun);
            }

            // 使屏幕常亮
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            // 是否全屏
            fullScreen = SharedPrefs.getBoolean(getApplicationContext(), "isFullScreen", false);
            appBar = findViewById(R.id.appBarLayout);
            // With fullscreen on, the app bar is hidden from the start; onBackPressed then handles
            // showing and hiding it.
            if (fullScreen)
            {
                appBar.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                showToast(R.string.full_screen);
            }

            // Hidden until the first progress event; onProgressChanged shows it while loading.
            progressBar = findViewById(R.id.pb);
            progressBar.setVisibility(View.GONE);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Set up outside the try block, so the action bar that later code uses is in place even if
        // reading the settings fails.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionBar = getSupportActionBar();

        initLogView();

        contentView = findViewById(R.id.content);
        webView = findViewById(R.id.webView);
        configureWebView(webView);
        // Pages can reach the JsBridge object as the global name "seltelor".
        webView.addJavascriptInterface(new JsBridge(this, webView, contentView), "seltelor");  // 注入对象
        // An empty or "default" choice keeps the WebView's own user agent; "custom" reads the text
        // the user typed; any other stored value is used as the user agent string itself.
        String str_ua = SharedPrefs.getString(getApplicationContext(), "ua_select", "");
        if (!TextUtils.isEmpty(str_ua) && !str_ua.equalsIgnoreCase("default"))
        {
            // 设置UA
            if (str_ua.equalsIgnoreCase("custom"))
            {
                // 自定义UA
                str_ua = SharedPrefs.getString(getApplicationContext(), "ua_custom", "");
                webView.getSettings().setUserAgentString(str_ua);
            } else
            {
                webView.getSettings().setUserAgentString(str_ua);
            }
        }
        // When the "addHeader" extra is true, extra device and app details are sent as headers.
        headerEnabled = getIntent().getBooleanExtra("addHeader", false);
        title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title))
        {
            actionBar.setTitle(title);
        }
        // A showMenu value inside the URL query wins over the Intent extra; the checks run in
        // order 0, 1, 2, so the first one found decides, and "0" shows no extra menu.
        url = getIntent().getStringExtra("url");
        showMenu = getIntent().getStringExtra("showMenu");
        if (url.contains("showMenu=0"))
        {
            showMenu = "0";
        } else if (url.contains("showMenu=1"))
        {
            showMenu = "1";

        } else if (url.contains("showMenu=2"))
        {
            showMenu = "2";
        }

        // Cleared so only the headers set below are sent.
        headers.clear();
        // appversion and channelname copy values set just above, so the order of these puts
        // matters.
        if (headerEnabled)
        {
            headers.put("channel", UpdateState.CHANNEL);
            headers.put("clienttype", UpdateState.CLIENT_TYPE);
            headers.put("versioncode", "" + MainApplication.getInstance().getVersionCode());
            headers.put("phonebrand", android.os.Build.BRAND);
            headers.put("phonemodel", android.os.Build.MODEL);
            headers.put("osversion", "" + android.os.Build.VERSION.SDK_INT);
            headers.put("package_name", getPackageName());
            headers.put("appversion", headers.get("versioncode"));
            headers.put("channelname", headers.get("channel"));

            // 清空 X-Requested-With 请求头
            headers.put("X-Requested-With", "");
        } else
        {
            // X-Requested-With is sent empty in both branches.
            headers.put("X-Requested-With", "");
        }

        // Feeds page console messages, load progress and page titles into the log, the progress
        // bar and the action bar.
        WebChromeClient webChromeClient = new WebChromeClient()
        {

            // 控制台日志
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                // Only ERROR-level console messages are shown in red; the <br> tags rely on
                // appendLog rendering its text as HTML.
                boolean isError = consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR;
                appendLog("sourceId:" + consoleMessage.sourceId() + "<br>lineNumber:" + consoleMessage.lineNumber() + "<br>messageLevel:" + consoleMessage.messageLevel() + "<br>message:" + consoleMessage.message(), isError);
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                Logger.d("onProgressChanged newProgress = " + newProgress);
                // At 100 the bar hides; any lower value shows it and sets that value.
                if (progressBar != null)
                {
                    try
                    {
                        if (newProgress == 100)
                        {
                            progressBar.setVisibility(View.GONE);
                        } else
                        {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(newProgress);
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                Logger.d("onReceivedTitle title = " + title);
                // Each page's own title replaces the title set from the Intent.
                if (actionBar != null)
                {
                    actionBar.setTitle(title);
                }
            }
        };

        webView.setWebChromeClient(webChromeClient);
        // Runs scripts when pages finish, logs page starts, lets ResourceInterceptor serve
        // responses, and sends every link through handleUrl.
        webView.setWebViewClient(new WebViewClient()
        {
        	
        	// 页面加载完成
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                try
                {
                    appendLog("onPageFinished: " + url, false);
                    // Picks from the current scripts list the ones whose match covers this URL for
                    // the "onPageFinished" event; a null result counts as zero.
                    List<ScriptEntity> matchedScripts = ScriptHelper.getScriptsForUrl(scripts, url, "onPageFinished");
                    appendLog("Number of script: " + (matchedScripts != null ? matchedScripts.size() : 0), false);
                    if (matchedScripts != null && matchedScripts.size() > 0)
                    {
                        // Required code and main code of all matched scripts are joined in list
                        // order; for example script A with require r1 and code c1 and script B
                        // with only code c2 give requires from r1 and codes from c1 then c2.
                        String requires = "";
                        String codes = "";
                        for (int j = 0; j < matchedScripts.size(); j++)
                        {
                            ScriptEntity entity = matchedScripts.get(j);
                            appendLog("Script name: " + entity.name, false);
                            if (!TextUtils.isEmpty(entity.require))
                            {
                                requires += ScriptHelper.getRequireCode(entity.require);
                            }
                            if (!TextUtils.isEmpty(entity.code))
                            {
                                codes += ScriptHelper.getCode(entity.code);
                            }
                        }
                        // If any script has required code, it runs first, and the main code is
                        // scheduled only from its callback, so the main code can use what the
                        // required code sets up.
                        if (!TextUtils.isEmpty(requires))
                        {
                            // The loop variable is copied to a final local so the anonymous
                            // callback can capture it.
                            final String fcodes = codes;
                            webView.evaluateJavascript("javascript:" + requires, new ValueCallback<String>()
                            {
                                // 脚本执行完成后回调
                                @Override
                                public void onReceiveValue(String value)
                                {
                                    // A waiting run from an earlier page is cancelled before the
                                    // new one is posted, so only one main-code run can wait at a
                                    // time.
                                    if (pendingScript != null)
                                    {
                                        webView.removeCallbacks(pendingScript);
                                        pendingScript = null;
                                    }
                                    // The main code runs delayMillis after the required code
                                    // returns, giving the page time to settle.
                                    pendingScript = new ScriptRunnable(fcodes);
                                    webView.postDelayed(pendingScript, delayMillis);
                                }
                            });
                        } else
                        {
                            // With no required code, the main code is scheduled straight away,
                            // with the same cancel-then-post rule.
                            if (pendingScript != null)
                            {
                                webView.removeCallbacks(pendingScript);
                                pendingScript = null;
                            }
                            pendingScript = new ScriptRunnable(codes);
                            webView.postDelayed(pendingScript, delayMillis);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                appendLog("onPageStarted: " + url, false);
            }

            // ResourceInterceptor may return a response for a URL; null means the WebView fetches
            // it from the network as usual.
            @Nullable
            @Override
            @RequiresApi(21)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                String url = request.getUrl().toString();
                // getApplicationContext is used rather than the activity, so nothing here holds on
                // to the activity.
                WebResourceResponse response = ResourceInterceptor.intercept(getApplicationContext(), url);
                if (response != null)
                {
                    return response;
                }

                return super.shouldInterceptRequest(view, request);
            }

            // Newer and older overloads both go through handleUrl; since handleUrl always returns
            // true, the WebView's own handling is never reached.
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                if (handleUrl(view, request.getUrl().toString()))
                {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Older overload of the same rule, kept for API levels where the request-based version
            // is not called.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString)
            {
                if (handleUrl(view, urlString))
                {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, urlString);
            }

            // Older overload of the interception above, with the same null rule.
            @SuppressWarnings("deprecation")
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                WebResourceResponse response = ResourceInterceptor.intercept(getApplicationContext(), url);
                if (response != null)
                {
                    return response;
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        if (url != null && !url.toLowerCase().startsWith("http:") && !url.toLowerCase().startsWith("https:"))
        {
            url = "http://" + url;
        }

        // Loaded with the headers built above.
        webView.loadUrl(url, headers);

        try
        {
            // The log shows by default; its close button stores the choice so later visits start
            // with the log hidden.
            if (SharedPrefs.getBoolean(getApplicationContext(), "show_log_view", true))
            {
                logViewLayout.setVisibility(View.VISIBLE);
            }
            // INVISIBLE rather than GONE keeps appendLog recording lines, so hidden lines appear
            // when the log is shown again.
            findViewById(R.id.closeLogView).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SharedPrefs.putBoolean(getApplicationContext(), "show_log_view", false);
                    logViewLayout.setVisibility(View.INVISIBLE);
                }
            });
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads http and https links itself with the activity's headers and returns true; links with
     * any other scheme are consumed without loading anything.
     */
    private boolean handleUrl(WebView webView, String url)
    {
        try
        {
            // The scheme check ignores case, so "HTTPS:" counts as well.
            String lowerUrl = url.toLowerCase();
            if (lowerUrl.startsWith("http:") || lowerUrl.startsWith("https:"))
            {
            	
            }
            else
            {
            	return true;
            }

            // Loading here instead of letting the WebView follow the link is how the extra headers
            // reach every followed page.
            webView.loadUrl(url, headers);
            return true;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached only when the code above throws; the link still counts as handled.
        showToast("若链接无法打开，请尝试安装对应的APP");
        return true;
    }

    /**
     * Finds the log views and makes the log text scroll inside its own box.
     */
    private void initLogView()
    {
        try
        {
            logViewLayout = findViewById(R.id.logViewLayout);
            logView = findViewById(R.id.logView);
            logView.setMovementMethod(ScrollingMovementMethod.getInstance());
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shows loading and queries the enabled scripts on a new thread; the result reaches the
     * scripts list only through handler codes 200 or 500.
     */
    private void refreshScripts()
    {
        showLoading();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    loadingScripts = true;
                    //读取数据库中所有启用的脚本
                    List dbScripts = MainApplication.getInstance().getDb().selector(ScriptEntity.class).where("enable", "=", "1").findAll();

                    // The query result is sent as is; the handler casts it to a list of
                    // ScriptEntity.
                    handler.obtainMessage(200, dbScripts).sendToTarget();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    try
                    {
                        // Only the exception's simple class name goes to the toast.
                        handler.obtainMessage(500, "Exception: " + ex.getClass().getSimpleName()).sendToTarget();
                    } catch (Exception nex)
                    {
                        nex.printStackTrace();
                    }
                } finally
                {
                    loadingScripts = false;
                }
            }
        }).start();
    }

    /**
     * Menu "1" inflates the share menu and "2" the more menu; empty or any other value adds none.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        if (!TextUtils.isEmpty(showMenu))
        {
            if (showMenu.equals("1"))
            {
                getMenuInflater().inflate(R.menu.menu_share, menu);
            } else if (showMenu.equals("2"))
            {
                getMenuInflater().inflate(R.menu.menu_more, menu);
            }
        }

        return true;
    }

    /**
     * Every case falls through to the superclass call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            case android.R.id.home:
                finish();
                break;
            // Back and forward show a hint when there is no history in that direction.
            case R.id.action_goback:
                if (webView.canGoBack())
                {
                    webView.goBack();
                } else
                {
                    showToast(R.string.goback_tip);
                }
                break;
            case R.id.action_goforward:
                if (webView.canGoForward())
                {
                    webView.goForward();
                } else
                {
                    showToast(R.string.goforward_tip);
                }
                break;
            // Copies the URL the WebView shows now, which may differ from the start URL.
            case R.id.action_copyurl:
                try
                {
                    String str_url = webView.getUrl();
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setPrimaryClip(ClipData.newPlainText("url", str_url));
                    showToast(R.string.copy_succ);

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                break;
            case R.id.action_refresh:
                webView.reload();
                break;
            // Clearing happens only after the user confirms.
            case R.id.action_clear_cache:
                DialogInterface.OnClickListener rl_clear = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        try
                        {
                            webView.clearCache(true);
                            webView.clearHistory();
                            // The cookies are cleared and then synced: newer APIs flush the
                            // CookieManager, older ones use CookieSyncManager, which needs
                            // createInstance to have run first.
                            CookieSyncManager.createInstance(WebScriptActivity.this);
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                cookieManager.removeSessionCookies(null);
                                cookieManager.flush();
                            } else
                            {
                                CookieSyncManager.getInstance().sync();
                            }

                            // Web storage data, such as that kept by pages in storage APIs, is
                            // deleted too.
                            WebStorage webStorage = WebStorage.getInstance();
                            webStorage.deleteAllData();
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        showToast(R.string.clear_succ);
                    }
                };
                showConfirmDialog(R.string.clear_tip, 0, R.string.confirm, R.string.cancel, rl_clear, null);

                break;
            // Opens the current URL in whatever app handles ACTION_VIEW; if none does, the
            // exception is caught and logged.
            case R.id.action_openbysystem:
                try
                {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(webView.getUrl());
                    intent.setData(content_url);
                    startActivity(intent);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                break;
            // Shares the current URL as plain text through the system chooser, titled with the app
            // name.
            case R.id.action_share:
                try
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                break;

            // Flips the stored log setting and the view to match; hiding uses INVISIBLE so logging
            // goes on.
            case R.id.log_view:
                if (logViewLayout != null)
                {
                    boolean isVisible = SharedPrefs.getBoolean(getApplicationContext(), "show_log_view", true);
                    SharedPrefs.putBoolean(getApplicationContext(), "show_log_view", !isVisible);
                    if (!isVisible)
                    {
                        logViewLayout.setVisibility(View.VISIBLE);
                    } else
                    {
                        logViewLayout.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            // Reloads scripts right away, without waiting for the next resume.
            case R.id.action_script_refresh:
                refreshScripts();
                break;
            case R.id.action_script_mgr:
                startActivity(new Intent(this, CodeListActivity.class));

                break;
            // The new script's match starts out as the current page URL.
            case R.id.action_script_add:
                // 以当前页面地址新建脚本
                Intent intent = new Intent(this, CodeEditorActivity.class);
                ScriptEntity entity = new ScriptEntity();
                entity.match = webView.getUrl();
                intent.putExtra("title", getString(R.string.action_script_add));
                intent.putExtra("code", entity);
                startActivity(intent);
                break;
            // Calls a function the page itself must define; if it is missing, only a page console
            // error follows.
            case R.id.action_more:
                //调用页面的更多回调
                String js = "javascript:onClickMoreCallback();";
                webView.loadUrl(js);
                break;
            // Opens a screen for the current page's source, passing its title and URL.
            case R.id.action_source_code:
                // 页面源码
                Intent intent_source = new Intent(this, WebSourceActivity.class);
                intent_source.putExtra("title", webView.getTitle());
                intent_source.putExtra("url", webView.getUrl());
                startActivity(intent_source);
                break;

            case R.id.help_doc:
                Intent help_intent = new Intent(this, WebActivity.class);
                help_intent.putExtra("title", getString(R.string.help_doc));
                help_intent.putExtra("url", "http://docs.webtool.example/help.html");
                startActivity(help_intent);
                break;
            default:
                break;
        }
        // The superclass call runs for every item, handled here or not.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Stops the watchdog while the activity is not in front; onResume starts it again.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        handler.removeCallbacks(watchdog);
    }


    /**
     * Reloads the scripts each time the activity returns to the front, so changes made in the
     * script screens take effect on the next page load.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        refreshScripts();

        // Starts the watchdog one second after resume; it then reposts itself.
        handler.postDelayed(watchdog, 1000);
    }


    /**
     * Removes posted callbacks before destroying the WebView so none run on a destroyed view.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        handler.removeCallbacks(hideBarsRunnable);

        if (pendingScript != null)
        {
            webView.removeCallbacks(pendingScript);
        }

        webView.destroy();
    }

    /**
     * In fullscreen mode the first back press only shows the bars; with bars showing, back goes
     * through history or closes the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (fullScreen)
        {
            if (appBar.getVisibility() == View.VISIBLE)
            {
                // 返回上一个页面
                if (webView.canGoBack())
                {
                    webView.goBack();

                    // Each back step restarts the five-second timer that hides the bars again.
                    handler.removeCallbacks(hideBarsRunnable);
                    handler.postDelayed(hideBarsRunnable, 5000);
                } else
                {
                    // 关闭当前页面
                    finish();
                }
            } else
            {
                try
                {
                    appBar.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    // Bars come back for five seconds, then hideBarsRunnable hides them again.
                    handler.postDelayed(hideBarsRunnable, 5000);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } else
        {
            // Outside fullscreen, back goes through page history before closing the activity.
            if (webView.canGoBack())
            {
                webView.goBack();
            } else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * Zero turns the watchdog's timeout off; scheduleReload sets it.
     */
    private long timeoutMillis = 0;
    /**
     * Time of the last load the watchdog counts from; scheduleReload and each watchdog reload
     * reset it.
     */
    private long lastLoadTime = 0;
    /**
     * Empty means the watchdog reloads the current page instead of loading this URL.
     */
    private String reloadUrl = "";

    /**
     * Turns on periodic reloading; for example scheduleReload(30, "") gives 30000 ms, so about 30
     * seconds later the watchdog reloads the page and the count starts again.
     */
    public void scheduleReload(int timeoutInSeconds, String reloadUrl)
    {
        // The 1000L long literal keeps the product in long arithmetic.
        timeoutMillis = timeoutInSeconds * 1000L;
        lastLoadTime = System.currentTimeMillis();
        this.reloadUrl = reloadUrl;
    }

    /**
     * Checks once a second whether the timeout has run out.
     */
    private Runnable watchdog = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Math.abs makes the check also fire if the clock is set back by more than the
                // timeout.
                if (timeoutMillis > 0 && Math.abs(lastLoadTime - System.currentTimeMillis()) > timeoutMillis)
                {
                    if (TextUtils.isEmpty(reloadUrl))
                    {
                        webView.reload();
                    } else
                    {
                        webView.loadUrl(reloadUrl);
                    }
                    // Resetting the time makes reloads repeat once per timeout period instead of
                    // on every tick.
                    lastLoadTime = System.currentTimeMillis();
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            } finally
            {
                // Reposts itself in finally, so a failed reload does not stop the ticks; only
                // onPause stops them.
                handler.postDelayed(watchdog, 1000);
            }
        }
    };

    /**
     * Adds one numbered line to the log, red when redColor is true and white otherwise; nothing is
     * recorded while the log layout is GONE, but INVISIBLE still records.
     */
    public void appendLog(String log, boolean redColor)
    {
        if (logViewLayout != null && logViewLayout.getVisibility() != View.GONE)
        {
            try
            {
                logCount++;
                if (redColor)
                {
                    log = "<font color=red>" + logCount + " " + log + "</font><br>";
                } else
                {
                    log = "<font color=white>" + logCount + " " + log + "</font><br>";
                }
                logLines.add(log);
                // Keeps the newest 100 lines; for example at 101 lines, subList(0, 1).clear()
                // drops the oldest one.
                if (logLines.size() > 100)
                {
                    if (logLines.size() - 100 > 0)
                    {
                        logLines.subList(0, logLines.size() - 100).clear();
                    }
                }

                // The whole log is rebuilt from the kept lines and set as HTML each time, so the
                // tags added above become colors and line breaks.
                String html = "";
                for (String line : logLines)
                {
                    html += line;
                }
                logView.setText(Html.fromHtml(html));
                // Content height is line height times line count; when it is taller than the view,
                // it scrolls by the difference so the newest line stays in sight.
                int lineHei = logView.getLineHeight();
                int totalLines = logView.getLineCount();
                //内容高度
                int totalHei = lineHei * totalLines;
                //显示高度
                int visibleHei = logView.getHeight();
                if (totalHei > visibleHei)
                {
                    int dif = totalHei - visibleHei;
                    logView.scrollTo(0, dif);
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
