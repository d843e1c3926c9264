/*
 * Acts as the java.net cookie manager for HTTP connections and also reads from and writes to the
 * WebView's cookie store, so cookies set on either side reach the other.
 */
package web;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The JVM's cookie handler, kept in step with the WebView's cookies in both directions. */
public class CookieHandlerImpl extends java.net.CookieManager {

    public CookieHandlerImpl(CookieStore store, CookiePolicy policy) {
        super(store, policy);
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // Copied into a HashMap because the parent returns an unmodifiable map.
        Map<String, List<String>> headers = new HashMap<>(super.get(uri, requestHeaders));
        String webCookies = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
        if (webCookies != null && !webCookies.isEmpty()) {
            // Existing Cookie values are copied rather than changed, and the WebView's cookie
            // string is added as one more entry. When there are no stored cookies, the list holds
            // just that string.
            List<String> cookies = new ArrayList<>(headers.containsKey("Cookie") ? headers.get("Cookie") : new ArrayList<String>());
            cookies.add(webCookies);
            headers.put("Cookie", cookies);
        }
        return headers;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        super.put(uri, responseHeaders);
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names are matched ignoring case, and each Set-Cookie value is passed to the
            // WebView store separately.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    android.webkit.CookieManager.getInstance().setCookie(uri.toString(), cookie);
                }
            }
        }
    }
}
