/*
 * Robolectric tests for the older welcome, main, settings and script-browser screens. Several
 * tests start a Backend and edit its config.json so the screens fetch controlled data. Ad and
 * update flags live in static UpdateState fields, so each test resets them before starting a
 * screen and tearDown clears adEnabled. pass moves only the main looper's fake clock. Steps whose
 * code reads the wall clock or waits on other threads also sleep for real.
 */
package cn.seltelor.ggstudioweb;

import static cn.seltelor.ggstudioweb.Backend.await;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.button;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.click;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.findEdit;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.idle;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ads.PrefUtils;
import app.core.model.ScriptEntity;
import cn.seltelor.ggstudioweb.activitys.MainActivity;
import cn.seltelor.ggstudioweb.activitys.WelcomeActivity;
import cn.seltelor.ggstudioweb.activitys.v2.CodeListActivity;
import cn.seltelor.ggstudioweb.activitys.v2.WebScriptActivity;
import cn.seltelor.ggstudioweb.bean.User;
import lib.common.update.UpdateState;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * adEnabled is a static field, so a value set by one test would otherwise carry into the next
     * test.
     */
    @After
    public void tearDown() {
        UpdateState.adEnabled = false;
    }

    /**
     * Advances the main looper's scheduler by ms milliseconds and runs the tasks that fall due. It
     * does not move the wall clock.
     */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void welcomeWithAdsInConfigStartsAdSdkThenGoesOnWithData() throws Exception {
        Backend backend = new Backend();
        // Flips adEnabled in the served config by exact text replacement. If the file's spacing
        // differed, nothing would change and the ad assertion would fail.
        Path config = backend.dir.resolve("config.json");
        Files.write(config, new String(Files.readAllBytes(config)).replace("\"adEnabled\": false", "\"adEnabled\": true").getBytes());
        UpdateState.setAdInitialized(false); // a fresh start
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://in.example/"));
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, view.setClass(MainApplication.getInstance(), WelcomeActivity.class)).setup().get();
        // Back is consumed while the welcome screen is waiting, returning true instead of leaving.
        assertTrue(w.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        await(() -> w.isFinishing());
        assertTrue(UpdateState.isAdInitialized());
        Intent next = shadowOf(w).getNextStartedActivity();
        // The incoming VIEW address is forwarded as the data of the MainActivity intent.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://in.example/", next.getDataString());

        // With launch_count set and an extra present, the screen forwards the extras as key=value
        // query data and finishes at once.
        PrefUtils.putLong(w, "launch_count", 5);
        Intent push = new Intent(MainApplication.getInstance(), WelcomeActivity.class).putExtra("k", "v");
        WelcomeActivity w2 = Robolectric.buildActivity(WelcomeActivity.class, push).setup().get();
        assertEquals("umeng://push_extra?k=v", shadowOf(w2).getNextStartedActivity().getDataString());
        assertTrue(w2.isFinishing());

        PrefUtils.putLong(w, "launch_count", 0);
        try (ServerSocket slow = new ServerSocket(0)) { // the config answers after the 4 s wait
            // The proxy port is pointed at a socket that accepts but does not answer, using the
            // proxy host left by the Backend above. The config request therefore hangs. accept
            // blocks until the screen has connected.
            System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
            WelcomeActivity w3 = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            Socket s = slow.accept();
            // After 6.1 s of looper time the screen has moved on without the config.
            pass(6100);
            assertTrue(w3.isFinishing() && shadowOf(w3).getNextStartedActivity() != null);
            // The late answer is delivered and given real time to be processed. The further 3.1 s
            // then proves it does not start a second activity.
            s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{}".getBytes());
            s.close();
            Thread.sleep(500);
            pass(3100);
            assertNull(shadowOf(w3).getNextStartedActivity());
        }
    }

    @Test
    public void mainSwitchesInputsChoicesAndLinks() {
        // isFirst is set to false so the first-start guide dialog does not appear, as it does in
        // mainFirstStartShowsGuide.
        PrefUtils.putBoolean(MainApplication.getInstance(), "isFirst", false);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The switch stores auto_startup. That setting later makes the second MainActivity jump
        // straight to WebScriptActivity.
        click(m, R.id.switchLeft);
        assertTrue(PrefUtils.getBoolean(m, "auto_startup", false));
        ((Switch) m.findViewById(R.id.full_screen)).setChecked(true);
        assertTrue(PrefUtils.getBoolean(m, "isFullScreen", false));

        click(m, R.id.url_default);
        // The dialog's edit text is found inside its decor view. The positive button stores the
        // entry under url_default and shows it as the row's tip.
        findEdit(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).setText("https://home.example/");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://home.example/", PrefUtils.getString(m, "url_default", ""));
        assertEquals("https://home.example/", tip(m, R.id.url_default));

        click(m, R.id.ua_select);
        // List index 3 stores "custom" with the tip "Custom", and index 2 of the delay list shows
        // "500ms".
        shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(3);
        idle();
        assertEquals("custom", PrefUtils.getString(m, "ua_select", ""));
        assertEquals("Custom", tip(m, R.id.ua_select));
        click(m, R.id.delay_run);
        shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(2);
        idle();
        assertEquals("500ms", tip(m, R.id.delay_run));

        // click returns the started intent, so each row is checked by the activity class it opens.
        assertEquals(CodeListActivity.class.getName(), click(m, R.id.script_mgr).getComponent().getClassName());
        assertEquals(cn.seltelor.ggstudioweb.activitys.v2.WebActivity.class.getName(), click(m, R.id.help_doc).getComponent().getClassName());
        assertEquals(WebScriptActivity.class.getName(), click(m, R.id.start_home_page).getComponent().getClassName());
        // The floating button opens the browser with the stored default address.
        assertEquals("https://home.example/", click(m, R.id.fab).getStringExtra("url"));
        m.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(cn.seltelor.ggstudioweb.activitys.SettingsActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WebScriptActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The first back press only shows exit_app_tip, and the second one finishes.
        again.onBackPressed();
        assertEquals(m.getString(R.string.exit_app_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void mainStartOffersNewerVersionOnce() throws Exception {
        Backend backend = new Backend();
        UpdateState.setValid(false); // a fresh start
        // The first dialog is accepted. The test then waits until the config has been requested
        // twice and still expects just one dialog on screen, meaning the newer version is offered
        // once.
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> backend.server.requests.stream().filter("/api/common/config"::equals).count() == 2);
        // The sleep lets background work finish, and pass runs whatever it posted before the
        // dialogs are counted.
        Thread.sleep(500);
        pass(500);
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(android.app.Dialog::isShowing).count());
    }

    @Test
    public void mainFirstStartShowsGuide() {
        System.clearProperty("http.proxyHost"); // no update dialog from an earlier test's server
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(PrefUtils.getBoolean(m, "isFirst", true));
    }

    @Test
    public void olderSettingsShowsVersionLoginAndLogsOut() throws Exception {
        new Backend();
        User user = new User();
        user.account = "old@example.com";
        MainApplication.getInstance().setUser(user);
        cn.seltelor.ggstudioweb.activitys.SettingsActivity s =
                Robolectric.buildActivity(cn.seltelor.ggstudioweb.activitys.SettingsActivity.class).setup().get();
        // The version name comes from the served config.
        assertEquals("V1.0(official)", ((TextView) s.findViewById(R.id.version_name)).getText().toString());
        assertTrue(((TextView) s.findViewById(R.id.status_login)).getText().toString().endsWith("old@example.com"));
        assertEquals(Intent.ACTION_CHOOSER, click(s, R.id.tuijian).getAction());
        assertTrue(click(s, R.id.feedback).getStringExtra("url").startsWith("https://"));
        assertTrue(click(s, R.id.yinsizhengce).hasExtra("url"));
        assertEquals("mailto:contact@webtools.example", click(s, R.id.contact).getDataString());
        // Logging out clears the login user and shows logout_succ. A second press with nobody
        // logged in shows no_login instead.
        click(s, R.id.btn_logout);
        assertEquals(s.getString(R.string.logout_succ), ShadowToast.getTextOfLatestToast());
        assertNull(MainApplication.getInstance().getLoginUser());
        click(s, R.id.btn_logout);
        assertEquals(s.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        // The version check runs off the main thread, so the test waits until a showing
        // AlertDialog appears.
        click(s, R.id.version);
        await(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /**
     * Builds a WebScriptActivity for the given address with showMenu "2".
     */
    WebScriptActivity script(String url) {
        Intent i = new Intent(MainApplication.getInstance(), WebScriptActivity.class).putExtra("url", url).putExtra("showMenu", "2");
        return Robolectric.buildActivity(WebScriptActivity.class, i).setup().get();
    }

    @Test
    public void scriptBrowserRunsMatchingScriptsAfterDelay() throws Exception {
        ScriptEntity s = ScriptEditingTest.store("w", "Here", "1");
        // The script matches any page under w.example, names one required library, and stores its
        // code as NO_WRAP Base64. The screen decodes it before running, as the javascript:hello();
        // assertion shows.
        s.match = "http://w.example/*";
        s.require = "https://cdn.example/lib.js";
        s.code = android.util.Base64.encodeToString("hello();".getBytes(), android.util.Base64.NO_WRAP);
        MainApplication.getInstance().getDb().saveOrUpdate(s);
        // A custom user agent takes effect only when ua_select is "custom"; the custom string is
        // read from ua_custom.
        PrefUtils.putString(MainApplication.getInstance(), "ua_select", "custom");
        PrefUtils.putString(MainApplication.getInstance(), "ua_custom", "Mine/2");
        WebScriptActivity a = script("w.example/page");
        WebView web = a.findViewById(R.id.webView);
        assertEquals("http://w.example/page", shadowOf(web).getLastLoadedUrl());
        assertEquals("Mine/2", web.getSettings().getUserAgentString());
        pass(500);
        // A progress value of 40 keeps the progress bar visible.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        // Page finished first injects a loader naming the required library. Answering that script
        // with "null" lets the decoded code run 250 ms later and writes the script's name to the
        // log view.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://w.example/page");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("https://cdn.example/lib.js"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        pass(250);
        assertEquals("javascript:hello();", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(((TextView) a.findViewById(R.id.logView)).getText().toString().contains("Script name: Here"));

        a.findViewById(R.id.closeLogView).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.logViewLayout).getVisibility());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.log_view));
        assertEquals(View.VISIBLE, a.findViewById(R.id.logViewLayout).getVisibility());

        // A one-second scheduled reload, which like the older web screen needs both a real sleep
        // and looper time to fire.
        new bridge.JsBridge(a, web).scheduleReload(1, "http://w.example/again");
        Thread.sleep(1100); // the screen measures the time by the wall clock
        pass(1100);
        assertEquals("http://w.example/again", shadowOf(web).getLastLoadedUrl());
        // After a manual load, the earlier reload schedule does not return the page to the old
        // address.
        web.loadUrl("http://w.example/next");
        pass(1100);
        assertEquals("http://w.example/next", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void scriptBrowserMenuAndFullScreen() {
        // In full-screen mode the app bar starts hidden. Back reveals it instead of leaving, and
        // it hides again after about five seconds.
        PrefUtils.putBoolean(MainApplication.getInstance(), "isFullScreen", true);
        WebScriptActivity a = script("https://m.example/");
        WebView web = a.findViewById(R.id.webView);
        View bar = a.findViewById(R.id.appBarLayout);
        assertEquals(View.GONE, bar.getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, bar.getVisibility());
        pass(5100);
        assertEquals(View.GONE, bar.getVisibility());

        // With no history to move through, the back and forward menu items only show their tips.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_goback));
        assertEquals(a.getString(R.string.goback_tip), ShadowToast.getTextOfLatestToast());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_goforward));
        assertEquals(a.getString(R.string.goforward_tip), ShadowToast.getTextOfLatestToast());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_copyurl));
        assertEquals(a.getString(R.string.copy_succ), ShadowToast.getTextOfLatestToast());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_cache));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.clear_succ), ShadowToast.getTextOfLatestToast());
        // Each entry pairs a menu id, kept as a string, with the activity class that item must
        // start.
        String[][] starts = {{"" + R.id.action_script_mgr, CodeListActivity.class.getName()},
                {"" + R.id.action_source_code, WebSourceActivity.class.getName()},
                {"" + R.id.help_doc, cn.seltelor.ggstudioweb.activitys.v2.WebActivity.class.getName()}};
        for (String[] s : starts) {
            a.onOptionsItemSelected(new RoboMenuItem(Integer.parseInt(s[0])));
            assertEquals(s[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_script_add));
        // Adding a script passes a ScriptEntity whose match is the current page address.
        assertEquals(web.getUrl(), ((ScriptEntity) shadowOf(a).getNextStartedActivity().getSerializableExtra("code")).match);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_openbysystem));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        // The More item calls the page's onClickMoreCallback through a javascript: URL.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        assertEquals("javascript:onClickMoreCallback();", shadowOf(web).getLastLoadedUrl());
    }
}
