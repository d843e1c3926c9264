/*
 * Only forwards the activity and WebView to the shared bridge constructor; it adds no behaviour.
 */
package js;

import android.app.Activity;
import android.webkit.WebView;

/** The "seltelor" bridge under this version's name: see {@link bridge.JsBridge}. */
public class JsInterface extends bridge.JsBridge {

    public JsInterface(Activity activity, WebView webView) {
        super(activity, webView);
    }
}
