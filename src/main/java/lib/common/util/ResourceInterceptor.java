/*
 * Checks each URL against the ad-block rules. A matched request gets an empty UTF-8 text body, so
 * the page sees a completed load with no content.
 */
package lib.common.util;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

import adblock.AdBlocker;

/** The request filter of all WebViews. */
public class ResourceInterceptor {

    /** An empty response for a request the blocking rules match, null (load it) for every other. */
    public static WebResourceResponse intercept(Context context, String url) {
        if (!AdBlocker.isBlocked(url)) {
            return null;
        }
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }
}
