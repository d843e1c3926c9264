/*
 * Applies the same WebView settings everywhere: JavaScript and DOM storage on, zoom off, file
 * access and automatic image loading.
 */
package web;

import android.webkit.WebSettings;
import android.webkit.WebView;

/** The one set of WebView settings that every screen of the app uses. */
public class WebViewHelper {

    public static void init(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Together with overview mode, pages use their own viewport width and open zoomed out to
        // fit the screen.
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
    }
}
