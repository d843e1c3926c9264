/*
 * Tests the two WebActivity screens with Robolectric's WebView shadow. page builds the intent that
 * both screens read: title, URL and flags as extras. The tests then call the installed
 * WebViewClient by hand with chosen URLs and errors, and check the loaded URL, the extra headers,
 * the `seltelor` bridge, started intents and the menu. The root screen adds the user's token. The
 * v2 screen sends client headers and loads a local error page when the main frame fails.
 */
package cn.seltelor.ggstudioweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import cn.seltelor.ggstudioweb.bean.User;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Targets the class by name inside the app package, with title "T" and the given url extras.
     */
    static Intent page(Class<?> cls, String url) {
        return new Intent().setClassName("cn.seltelor.ggstudioweb", cls.getName()).putExtra("title", "T").putExtra("url", url);
    }

    @Test
    public void rootWebActivityAddsTokenOnlyOnSameOrigin() {
        User user = new User();
        user.token = "tok";
        MainApplication.getInstance().setUser(user);
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class,
                page(WebActivity.class, "https://a.example/me").putExtra("addToken", true).putExtra("showShareMenu", true)).setup();
        WebActivity a = c.get();
        assertEquals("T", a.getSupportActionBar().getTitle());
        // The back control's parent is GONE on this screen.
        assertEquals(android.view.View.GONE, ((android.view.View) a.findViewById(R.id.back).getParent()).getVisibility());
        WebView web = a.webView;
        assertEquals("https://a.example/me", shadowOf(web).getLastLoadedUrl());
        assertEquals("tok", shadowOf(web).getLastAdditionalHttpHeaders().get("token"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A different host loads without the token header and without the JS bridge.
        client.shouldOverrideUrlLoading(web, "https://b.example/x");
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders().get("token"));
        assertNull(shadowOf(web).getJavascriptInterface("seltelor"));
        // Back on the first page's host, both the token and the bridge come back.
        client.shouldOverrideUrlLoading(web, "https://a.example/y");
        assertEquals("tok", shadowOf(web).getLastAdditionalHttpHeaders().get("token"));
        assertNotNull(shadowOf(web).getJavascriptInterface("seltelor"));
        // A scheme other than http or https is handed to an external activity with that URI.
        client.shouldOverrideUrlLoading(web, "weixin://open");
        assertEquals("weixin://open", shadowOf(a).getNextStartedActivity().getDataString());

        assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.action_share));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        // The home button finishes the activity.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void v2WebActivitySendsAppHeadersAndShowsErrorPage() {
        Class<?> cls = cn.seltelor.ggstudioweb.activitys.v2.WebActivity.class;
        cn.seltelor.ggstudioweb.activitys.v2.WebActivity a = Robolectric.buildActivity(
                cn.seltelor.ggstudioweb.activitys.v2.WebActivity.class, page(cls, "https://a.example/help")).setup().get();
        assertEquals("T", a.getSupportActionBar().getTitle());
        WebView web = a.findViewById(R.id.webView);
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        // The v2 screen sends channel, client type and version code headers. The test checks none
        // for the token.
        assertEquals("official", headers.get("channel"));
        assertEquals("android", headers.get("clienttype"));
        assertEquals("1", headers.get("versioncode"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A tel: link is sent out as an intent, and the bridge still follows the host as on the
        // root screen.
        client.shouldOverrideUrlLoading(web, "tel:123");
        assertEquals("tel:123", shadowOf(a).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "https://b.example/x");
        assertNull(shadowOf(web).getJavascriptInterface("seltelor"));
        client.shouldOverrideUrlLoading(web, "https://a.example/faq");
        assertNotNull(shadowOf(web).getJavascriptInterface("seltelor"));
        // A main-frame host-lookup error replaces the page with the bundled error.html.
        client.onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://a.example/help"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });
        assertEquals("file:///android_asset/cache/error.html", shadowOf(web).getLastLoadedUrl());
    }
}
