/*
 * Robolectric tests for the older code editor, stored-HTML viewer and web screens. These screens
 * pass data through PrefUtils keys ("code", "code_src", "html") and through the JavaScript
 * interface registered as "seltelor". Robolectric's WebView loads no pages, so the tests call the
 * WebViewClient and WebChromeClient callbacks by hand through the shadows and read back the last
 * loaded URL or evaluated script. Timed behaviour is driven by idling the main looper, plus real
 * sleeps where the screen reads the wall clock.
 */
package cn.seltelor.ggstudioweb;

import static cn.seltelor.ggstudioweb.SettingsAccountTest.click;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ads.PrefUtils;
import bridge.JsBridge;
import cn.seltelor.ggstudioweb.activitys.CodeActivity;
import cn.seltelor.ggstudioweb.activitys.SourceCodeActivity;
import cn.seltelor.ggstudioweb.activitys.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class DeprecatedScreensTest {

    @Test
    public void codeActivityLoadsStoredCodeAndSaves() throws Exception {
        // The stored code holds a quote, a percent sign and a newline. The expected script shows
        // the newline escaped as \n inside a double-quoted literal passed to setSaveCode once the
        // page has finished.
        PrefUtils.putString(MainApplication.getInstance(), "code", "a('%41');\nb()");
        CodeActivity a = Robolectric.buildActivity(CodeActivity.class).setup().get();
        WebView web = a.findViewById(R.id.webView);
        assertEquals("http://www.webtools.example/ggstudioweb/CodeMirror/code_editor.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("setSaveCode(\"a('%41');\\nb()\");", shadowOf(web).getLastEvaluatedJavascript());
        click(a, R.id.save);
        // Save only asks the page for its code through a javascript: URL. The page's answer is
        // simulated by calling saveCode on the registered bridge, looked up by name and two String
        // parameters.
        assertEquals("javascript:saveCodeClick();", shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("seltelor");
        bridge.getClass().getMethod("saveCode", String.class, String.class).invoke(bridge, "Yg==", "b();");
        // idle runs anything the bridge posted to the main looper before the preferences and toast
        // are checked. The first argument lands in "code" and the second in "code_src".
        idle();
        assertEquals("Yg==", PrefUtils.getString(a, "code", ""));
        assertEquals("b();", PrefUtils.getString(a, "code_src", ""));
        assertEquals(a.getString(R.string.save_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sourceCodeShowsStoredHtml() {
        // With no "html" stored, the source view stays empty even after 200 ms of idling.
        SourceCodeActivity empty = Robolectric.buildActivity(SourceCodeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("", ((TextView) empty.findViewById(R.id.source_code)).getText().toString());
        PrefUtils.putString(MainApplication.getInstance(), "html", "<p>hi</p>");
        SourceCodeActivity a = Robolectric.buildActivity(SourceCodeActivity.class).setup().get();
        // The loop idles until text appears or five wall-clock seconds pass, because the text may
        // arrive from background work.
        long end = System.currentTimeMillis() + 5000;
        TextView view = a.findViewById(R.id.source_code);
        while (view.getText().length() == 0 && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>hi</p>", view.getText().toString());
    }

    @Test
    public void webActivityLoadsRunsScriptsShowsSourceAndReloads() throws Exception {
        PrefUtils.putString(MainApplication.getInstance(), "jquery_select", "https://cdn.example/jq.js");
        PrefUtils.putString(MainApplication.getInstance(), "code_src", "go();");
        Intent start = new Intent(MainApplication.getInstance(), WebActivity.class).putExtra("title", "T").putExtra("url", "https://a.example/");
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, start).setup();
        WebActivity a = c.get();
        WebView web = a.findViewById(R.id.webView);
        assertEquals("https://a.example/", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page title");
        assertEquals("Page title", ((TextView) a.findViewById(R.id.title)).getText().toString());

        // onPageFinished injects the stored "code_src" as a javascript: URL, giving
        // "javascript:go();" here.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://a.example/");
        assertEquals("javascript:go();", shadowOf(web).getLastEvaluatedJavascript());

        EditText url = a.findViewById(R.id.url);
        url.setText("b.example");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://b.example", shadowOf(web).getLastLoadedUrl());
        // Links followed inside the page are copied into the address field, while a market: link
        // is handed to another activity with that address as its data.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://b.example/next");
        assertEquals("https://b.example/next", url.getText().toString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://x");
        assertEquals("market://x", shadowOf(a).getNextStartedActivity().getDataString());

        // The source button asks the page to call showHtmlSource. The bridge then stores the HTML
        // under "html" and starts SourceCodeActivity, which reads that key as tested above.
        click(a, R.id.source_code);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:seltelor.showHtmlSource("));
        ((JsBridge) shadowOf(web).getJavascriptInterface("seltelor")).showHtmlSource("<html/>");
        assertEquals(SourceCodeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("<html/>", PrefUtils.getString(a, "html", ""));

        // After about a second of looper time the screen has sent an onUpdateBySeltelor call into
        // the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:onUpdateBySeltelor("));
        ((JsBridge) shadowOf(web).getJavascriptInterface("seltelor")).scheduleReload(1, "https://c.example/");
        Thread.sleep(1100); // the screen measures the interval by the wall clock
        // The sleep satisfies the screen's wall-clock interval check, and the idle runs the posted
        // callback. Either step alone leaves the reload pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("https://c.example/", shadowOf(web).getLastLoadedUrl());
        // After the scheduled reload, the periodic onUpdateBySeltelor calls resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:onUpdateBySeltelor("));

        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
