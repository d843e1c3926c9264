/*
 * Drives BrowserActivity and the screens it opens under Robolectric, checking the effects through
 * shadows: tabs opened from the search boxes and intents, scripts injected at page start and
 * finish, user agent choice, the more menu, QR results, the console, the hidden page used to run
 * JavaScript, night mode, start-up housekeeping and the script manager. The helpers keep each step
 * in one order: start the activity, let posted work run, then read the current tab's WebView
 * through its fragment. setUp resets the tab singleton and preferences, because they outlive each
 * test.
 */
package cn.seltelor.ggstudioweb;

import static cn.seltelor.ggstudioweb.SettingsAccountTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import adblock.AdBlocker;
import ads.PrefUtils;
import cn.seltelor.ggstudioweb.bean.HistoryBean;
import com.king.zxing.CameraScan;
import web.TabManager;
import web.WebTab;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * The home URL goes on after "lang=", so tests check it with startsWith.
     */
    static final String HOME = "http://www.webtool.example/browser/v2/home.php?lang=";
    BrowserActivity a;

    @Before
    public void setUp() {
        TabManager tabs = TabManager.getInstance();
        // The current tab is read before the list is cleared, then removed separately, so no tab
        // from an earlier test stays current.
        WebTab current = tabs.getCurrentTab();
        tabs.getTabs().clear();
        if (current != null) tabs.removeTab(current);
        // With isFirst false the privacy dialog is skipped; the consent test sets it back to true.
        PrefUtils.putBoolean(MainApplication.getInstance(), "isFirst", false);
        System.clearProperty("http.proxyHost"); // no update dialog from an earlier test's server
    }

    BrowserActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume; idle then runs what those
        // steps posted, such as adding the first tab's fragment.
        a = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        idle();
        return a;
    }

    BrowserActivity start() {
        return start(new Intent(MainApplication.getInstance(), BrowserActivity.class));
    }

    WebView web() {
        // getFragment returns null until the fragment is added, so this is only valid after start
        // has idled.
        return TabManager.getInstance().getCurrentTab().getFragment(a).getWebView();
    }

    void type(int id, String text) {
        EditText box = a.findViewById(id);
        box.setText(text);
        // The search action fires the box's editor-action listener as the keyboard key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    View popup(int id) {
        idle();
        // Popup windows are tracked by the application shadow; idling first lets a popup shown
        // through a post appear.
        return shadowOf(MainApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    void more(int id) {
        a.showMoreMenu();
        popup(id).performClick();
        idle();
    }

    Intent next() {
        // Each call takes the next started intent off the queue, so the calls must follow the
        // order in which the screens were opened.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstLaunchAsksPrivacyConsent() {
        PrefUtils.putBoolean(MainApplication.getInstance(), "isFirst", true);
        start();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button gives consent, which stores isFirst as false.
        idle();
        assertFalse(PrefUtils.getBoolean(a, "isFirst", true));
    }

    @Test
    public void searchBoxOpensUrlsSearchesAndHome() {
        start();
        // The first tab opens on the home page.
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith(HOME));
        type(R.id.search, "example.org/x");
        // A search from the home box opens a second tab.
        assertEquals(2, TabManager.getInstance().getTabCount());
        assertEquals("http://example.org/x", shadowOf(web()).getLastLoadedUrl());
        PrefUtils.putString(a, "search_engine", "https://s.example/?q=");
        type(R.id.search, "c# tips & tricks");
        // The query is percent-encoded after the chosen engine prefix: '#' becomes %23, a space
        // %20 and '&' %26.
        assertEquals("https://s.example/?q=c%23%20tips%20%26%20tricks", shadowOf(web()).getLastLoadedUrl());
        // Empty text goes back home and hides the home search layout.
        type(R.id.search, "");
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith(HOME));
        assertEquals(View.GONE, a.findViewById(R.id.search_layout).getVisibility());
    }

    @Test
    public void addressBarLoadsInCurrentTab() {
        start();
        // Clicking the middle of the toolbar shows the top address bar, which loads in the current
        // tab, so the count stays 1.
        a.findViewById(R.id.mid_layout).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_top).getVisibility());
        type(R.id.search_top, "b.example");
        assertEquals(1, TabManager.getInstance().getTabCount());
        assertEquals("http://b.example", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void homeTabsListSwitchCloseAndBadge() {
        start();
        a.findViewById(R.id.browser_home).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_layout).getVisibility());
        type(R.id.search, "https://two.example/");
        WebTab second = TabManager.getInstance().getCurrentTab();
        a.findViewById(R.id.opened).performClick();
        RecyclerView rv = (RecyclerView) popup(R.id.recyclerView);
        // The popup's list is not laid out by itself here; measuring and laying it out creates the
        // view holders looked up next.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Clicking the first row switches to the first tab.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(TabManager.getInstance().getTabs().get(0), TabManager.getInstance().getCurrentTab());
        a.findViewById(R.id.opened).performClick();
        rv = (RecyclerView) popup(R.id.recyclerView);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        // Closing the first tab makes the second one current, and the badge shows 1.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.close).performClick();
        idle();
        assertEquals(second, TabManager.getInstance().getCurrentTab());
        assertEquals("1", ((TextView) a.findViewById(R.id.opened)).getText().toString());
        // Closing the remaining tab from the same list brings back the home search layout.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.close).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_layout).getVisibility());
        // With ten more tabs the badge caps at "9+" instead of showing 10.
        for (int i = 0; i < 10; i++) type(R.id.search, "https://t" + i + ".example/");
        assertEquals("9+", ((TextView) a.findViewById(R.id.opened)).getText().toString());
    }

    @Test
    public void installedScriptsListAndRunAtOnceInTheOpenBrowser() throws Exception {
        start();
        a.executor.submit(() -> { }).get(); // the start-up load, on an empty store
        // The installer takes a page-start script from the clipboard; its body is early().
        ImportCreateActivity i = Robolectric.buildActivity(ImportCreateActivity.class).setup().get();
        ((ClipboardManager) i.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("",
                "// ==UserScript==\n// @name         Early\n// @match        https://a.example/*\n// @runtime      onPageStarted\n// ==/UserScript==\nearly();"));
        SettingsAccountTest.click(i, R.id.btn_paste);
        SettingsAccountTest.click(i, R.id.btn_install);
        // The editor starts with an empty entity and gets only a name and a match, so it has no
        // runtime and runs at page finish.
        Intent start = new Intent(a, cn.seltelor.ggstudioweb.activitys.v2.CodeEditorActivity.class).putExtra("code", new app.core.model.ScriptEntity());
        cn.seltelor.ggstudioweb.activitys.v2.CodeEditorActivity e = Robolectric.buildActivity(cn.seltelor.ggstudioweb.activitys.v2.CodeEditorActivity.class, start).setup().get();
        ((EditText) e.findViewById(R.id.name)).setText("Late");
        ((EditText) e.findViewById(R.id.match)).setText("https://a.example/*");
        // The editor saves through its WebView's JavaScript interface; reflection calls saveCode,
        // as page JavaScript would.
        Object bridge = shadowOf((WebView) e.findViewById(R.id.webView)).getJavascriptInterface("seltelor");
        bridge.getClass().getMethod("saveCode", String.class).invoke(bridge, "late();");
        idle();

        ScriptMgrActivity m = Robolectric.buildActivity(ScriptMgrActivity.class).setup().get();
        RecyclerView rv = ScriptEditingTest.list(m, 2);
        // The client callbacks are called directly, standing for a real page load.
        android.webkit.WebViewClient client = shadowOf(web()).getWebViewClient();
        client.onPageStarted(web(), "https://a.example/p", null);
        // Page start evaluates only the started script and page finish only the other one, so each
        // check reads the last evaluated JavaScript.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("early();"));
        client.onPageFinished(web(), "https://a.example/p");
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("late();"));
        // One script from each runtime makes the count 2.
        assertEquals("2", ((TextView) a.findViewById(R.id.script_num)).getText().toString());
        a.findViewById(R.id.script_num).performClick();
        assertEquals(2, ((RecyclerView) popup(R.id.recyclerView)).getAdapter().getItemCount());
        // The single page finish saved one history row.
        assertEquals(1, MainApplication.getInstance().getDb().selector(HistoryBean.class).count());

        for (int p = 0; p < 2; p++) {
            View row = rv.findViewHolderForAdapterPosition(p).itemView;
            // Rows are found by name because the list order is not fixed by this test.
            if ("Late".contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                row.findViewById(R.id.enable).performClick();
            }
        }
        client.onPageStarted(web(), "https://a.example/q", null);
        client.onPageFinished(web(), "https://a.example/q");
        // Once Late is disabled, page finish has nothing to run, so the last evaluated JavaScript
        // is still the page-start one.
        assertFalse(shadowOf(web()).getLastEvaluatedJavascript().contains("late();"));
        // codeList was emptied at page start and only Early was added.
        assertEquals("1", ((TextView) a.findViewById(R.id.script_num)).getText().toString());
    }

    @Test
    public void chosenUserAgentReachesFirstAndOpenTabs() {
        // With the static value cleared, the agent must come from the choice saved in settings.
        BrowserActivity.userAgent = null; // a new process
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsAccountTest.click(s, R.id.ua);
        shadowOf(SettingsAccountTest.dialog().getListView()).performItemClick(1);
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class).setup();
        a = c.get();
        idle();
        // Picking item 1 shows up as entry 1 of the ua_value array.
        assertEquals(s.getResources().getStringArray(R.array.ua_value)[1], web().getSettings().getUserAgentString());
        SettingsAccountTest.click(s, R.id.ua);
        shadowOf(SettingsAccountTest.dialog().getListView()).performItemClick(0);
        // Item 0 is picked, then pause and resume run onResume, which puts back the WebView's
        // default agent.
        c.pause().resume();
        idle();
        assertEquals(android.webkit.WebSettings.getDefaultUserAgent(a), web().getSettings().getUserAgentString());
    }

    @Test
    public void moreMenuItems() throws Exception {
        start();
        type(R.id.search, "https://m.example/");
        WebView web = web();
        // With back allowed, the back item calls goBack instead of doing nothing.
        shadowOf(web).setCanGoBack(true);
        more(R.id.back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        more(R.id.refresh);
        // Refresh loads the current page's URL again.
        assertEquals("https://m.example/", shadowOf(web).getLastLoadedUrl());
        more(R.id.goto_home);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(HOME));
        more(R.id.share_url);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        more(R.id.copy_url);
        assertEquals(a.getString(R.string.copy_succ), ShadowToast.getTextOfLatestToast());
        assertNotNull(((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip());
        more(R.id.in_private);
        assertTrue(TabManager.getInstance().getCurrentTab().inPrivate);
        more(R.id.console);
        assertEquals(View.VISIBLE, a.findViewById(R.id.log_layout).getVisibility());
        more(R.id.history);
        assertEquals(HistoryActivity.class.getName(), next().getComponent().getClassName());
        int tabs = TabManager.getInstance().getTabCount();
        // A result carrying a url opens it in a new tab, so the count grows by one.
        a.onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra("url", "https://bm.example/"));
        idle();
        assertEquals(tabs + 1, TabManager.getInstance().getTabCount());
        more(R.id.bookmark);
        assertEquals(BookmarkActivity.class.getName(), next().getComponent().getClassName());
        more(R.id.add_bookmark);
        // Adding a bookmark passes the current tab's URL, here the one just opened.
        assertEquals("https://bm.example/", next().getStringExtra("url"));
        more(R.id.source_code);
        assertEquals(WebSourceActivity.class.getName(), next().getComponent().getClassName());
        more(R.id.color_tool);
        // The colour tool gets the path of a bitmap file that exists when it starts.
        assertTrue(new java.io.File(next().getStringExtra("bitmap")).exists());
        more(R.id.ocr_tool);
        assertEquals(OcrToolActivity.class.getName(), next().getComponent().getClassName());
        Intent mgr = null;
        more(R.id.script_mgr);
        mgr = next();
        // Opened from the browser, the script manager gets isHide, which hides its floating button
        // as the last test shows.
        assertTrue(mgr.getBooleanExtra("isHide", false));
        more(R.id.help);
        assertTrue(next().getBooleanExtra("showShareMenu", false));
        more(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void qrScanAsksPermissionThenOpensResult() {
        start();
        more(R.id.qrcode_scan);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts the camera permission request through a fragment tagged
        // "permission_request".
        idle();
        android.app.Fragment f = a.getFragmentManager().findFragmentByTag("permission_request");
        // 0 is PackageManager.PERMISSION_GRANTED, so the scanner opens.
        f.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        idle();
        assertEquals(QRCodeActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        a.onActivityResult(9000, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, "just text"));
        // A result that is not a URL goes to a result screen as the "result" extra.
        assertEquals("just text", next().getStringExtra("result"));
        a.onActivityResult(9000, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, "https://qr.example/"));
        idle();
        // A URL result is loaded in the current tab.
        assertEquals("https://qr.example/", TabManager.getInstance().getCurrentTab().url);
    }

    @Test
    public void consoleLogsRunsClearsAndTrims() {
        start();
        // Console output from the chrome client shows in the log view.
        shadowOf(web()).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello log", "s.js", 3, ConsoleMessage.MessageLevel.ERROR));
        TextView log = a.findViewById(R.id.log_view);
        assertTrue(log.getText().toString().contains("hello log"));
        ((EditText) a.findViewById(R.id.script)).setText("1+1");
        // Run evaluates the script text exactly as typed.
        a.findViewById(R.id.run).performClick();
        assertEquals("1+1", shadowOf(web()).getLastEvaluatedJavascript());
        // The callback's value is written to the log, and then handed to the page through
        // G_execCallback.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertTrue(log.getText().toString().contains("2"));
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("G_execCallback(\"2\")"));
        ((EditText) a.findViewById(R.id.script)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The send action runs the same text again.
        assertEquals("1+1", shadowOf(web()).getLastEvaluatedJavascript());
        // After 301 lines the list is kept under 300, with the newest line first.
        for (int i = 0; i < 301; i++) a.appendLog(new cn.seltelor.ggstudioweb.bean.ConsoleMessageBean("LOG", "m" + i, 0));
        assertTrue(a.consoleMessages.size() < 300);
        assertEquals("m300", a.consoleMessages.get(0).message);
        a.findViewById(R.id.log_clear).performClick();
        assertEquals("", log.getText().toString());
        a.findViewById(R.id.log_close).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.log_layout).getVisibility());
    }

    @Test
    public void execBroadcastShowsAndHidesHiddenPage() {
        start();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(a);
        // runOnMainThread answers with an empty string and loads the HTML into the hidden page as
        // base64 data, wrapped so that it ends with the closing body and html tags.
        assertEquals("", new bridge.JsBridge(a, web()).runOnMainThread("<script>go('50%')</script>"));
        idle();
        WebView exec = a.findViewById(R.id.main_thread_js_exec);
        String page = new String(android.util.Base64.decode(shadowOf(exec).getLastLoadData().data, 0));
        assertTrue(page.contains("<script>go('50%')</script>") && page.endsWith("</body></html>"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_thread_js_exec_layout).getVisibility());
        // A broadcast with empty data hides the hidden page again.
        lbm.sendBroadcast(new Intent("cn.seltelor.ggstudioweb.main_thread_js_exec").putExtra("data", ""));
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.main_thread_js_exec_layout).getVisibility());
        // A bridge made with the four-argument constructor refuses to run and answers with the
        // "not supported" text.
        assertEquals(a.getString(R.string.main_thread_not_support), new bridge.JsBridge(a, exec, null, true).runOnMainThread("x"));
    }

    @Test
    public void followsTheSystemIntoNightAndBack() {
        org.robolectric.android.controller.ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class).setup();
        for (String mode : new String[]{"night", "notnight"}) {
            org.robolectric.RuntimeEnvironment.setQualifiers("+" + mode);
            c.configurationChange(MainApplication.getInstance().getResources().getConfiguration());
            idle();
            // The app follows the system: 2 is MODE_NIGHT_YES and 1 is MODE_NIGHT_NO.
            assertEquals(mode.equals("night") ? 2 : 1, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void sharedViewSearchAndProcessTextOpenTabs() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://shared.example/");
        start(send.setClass(MainApplication.getInstance(), BrowserActivity.class));
        // Shared text that is a URL opens in the first tab.
        assertEquals("https://shared.example/", TabManager.getInstance().getCurrentTab().url);
        // Each of view, web search and process text opens one more tab.
        Intent[] more = {
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://view.example/")),
                new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "kittens"),
                new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "selected words")};
        for (Intent i : more) {
            int before = TabManager.getInstance().getTabCount();
            a.setIntent(i);
            a.dispatchIntent(i);
            idle();
            assertEquals(before + 1, TabManager.getInstance().getTabCount());
        }
        // The last one searches the selected words, percent-encoded.
        assertTrue(shadowOf(web()).getLastLoadedUrl().endsWith("selected%20words"));
    }

    @Test
    public void backUserAgentRatingAndHousekeeping() throws Exception {
        HistoryBean old = new HistoryBean();
        old.url = "https://old.example/";
        // A history row with a time near the epoch is old enough to be removed by the start-up
        // cleanup.
        old.time = 1000;
        MainApplication.getInstance().getDb().save(old);
        PrefUtils.putBoolean(MainApplication.getInstance(), "blockAdIsChecked", true);
        PrefUtils.putString(MainApplication.getInstance(), "ua", "MyUA/1");
        // Nine launches and an early first launch time make the rating dialog appear.
        PrefUtils.putLong(MainApplication.getInstance(), "launch_count", 9);
        PrefUtils.putLong(MainApplication.getInstance(), "first_launch_time", 1000);
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class).setup();
        a = c.get();
        // get() blocks until this task has run after the start-up work.
        a.executor.submit(() -> { }).get();
        assertEquals(0, MainApplication.getInstance().getDb().selector(HistoryBean.class).count());
        // The ad-block preference makes the blocker load its list at start.
        assertTrue(AdBlocker.isBlocked("https://doubleclick.net/ad"));
        // The saved agent is copied into the static field at start.
        assertEquals("MyUA/1", BrowserActivity.userAgent);
        AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Declining moves the next rating prompt into the future.
        rating.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(PrefUtils.getLong(a, "market_next_time", 0) > System.currentTimeMillis());

        shadowOf(web()).setCanGoBack(true);
        // Back goes back in the page while it can, and otherwise finishes the activity.
        a.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void scriptManagerListsAddsAndLeaves() throws Exception {
        ScriptEditingTest.store("x", "Mine", "5");
        ScriptMgrActivity m = Robolectric.buildActivity(ScriptMgrActivity.class).setup().get();
        RecyclerView rv = ScriptEditingTest.list(m, 1);
        ((android.widget.Switch) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.enable)).performClick();
        // Toggling the switch stores enable as "0".
        assertEquals("0", ScriptEditingTest.stored("x").enable);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A row click opens the editor for a result, passing the stored entity with id "x".
        assertEquals("x", ((app.core.model.ScriptEntity) shadowOf(m).getNextStartedActivityForResult().intent.getSerializableExtra("code")).id);
        ScriptEditingTest.store("y", "Second", "6");
        // Result code 200 makes the manager reload, now with two rows.
        m.onActivityResult(200, Activity.RESULT_OK, null);
        ScriptEditingTest.list(m, 2);
        assertNotNull(shadowOf(m).getOptionsMenu().findItem(R.id.action_settings));
        int[][] popupItems = {{R.id.create_script}, {R.id.guide_create_script}, {R.id.import_create_script}, {R.id.script_lib}};
        String[] targets = {"CodeEditorActivity", "GuideCreateActivity", "ImportCreateActivity", "WebActivity"};
        for (int i = 0; i < targets.length; i++) {
            // Each round opens the add popup again and clicks one item; the script library gets an
            // https URL.
            m.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_add));
            idle();
            shadowOf(MainApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(popupItems[i][0]).performClick();
            Intent it = shadowOf(m).getNextStartedActivity();
            assertTrue(it.getComponent().getClassName().endsWith("." + targets[i]));
            if (i == 3) assertTrue(it.getStringExtra("url").startsWith("https://"));
        }
        m.findViewById(R.id.fab).performClick();
        // The floating button opens the browser.
        assertEquals(BrowserActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        Intent hide = new Intent(MainApplication.getInstance(), ScriptMgrActivity.class).putExtra("isHide", true);
        ScriptMgrActivity h = Robolectric.buildActivity(ScriptMgrActivity.class, hide).setup().get();
        // With isHide the floating button is gone, and home finishes the screen.
        assertEquals(View.GONE, h.findViewById(R.id.fab).getVisibility());
        h.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(h.isFinishing());
    }
}
