package web;

import android.util.Patterns;

public class UrlUtils {

    /** An http(s) link, which the WebView loads itself. */
    public static boolean isWebUrl(String url) {
        String lower = url == null ? "" : url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A web address, with or without its scheme (e.g. "example.com/page"). */
    public static boolean isUrl(String text) {
        String t = text == null ? "" : text.trim();
        return isWebUrl(t) || (!t.contains(" ") && Patterns.WEB_URL.matcher(t).matches());
    }
}
