/*
 * Passes the activity and WebView straight to the shared bridge and adds nothing of its own.
 */
package lib.common.util;

import android.app.Activity;
import android.webkit.WebView;

/** The "seltelor" bridge under this version's name: see {@link bridge.JsBridge}. */
public class JsBridge extends bridge.JsBridge {

    public JsBridge(Activity activity, WebView webView) {
        super(activity, webView);
    }
}
