/*
 * Decides whether typed text is an address or a search and turns it into a loadable URL. It also
 * compares origins and prunes the history table.
 */
package web;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;

import org.xutils.db.sqlite.WhereBuilder;

import ads.LanguageUtils;
import ads.PrefUtils;
import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.bean.HistoryBean;

public class UrlUtils {

    /** An http(s) link, which the WebView loads itself. */
    public static boolean isWebUrl(String url) {
        String lower = url == null ? "" : url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A web address, with or without its scheme (e.g. "example.com/page"). */
    public static boolean isUrl(String text) {
        String trimmed = text == null ? "" : text.trim();
        // Any inner space rules the text out before the pattern is tried, so "a b.com" becomes a
        // search.
        return isWebUrl(trimmed) || (!trimmed.contains(" ") && Patterns.WEB_URL.matcher(trimmed).matches());
    }

    /** Both addresses have the same scheme and host. */
    public static boolean isSameOrigin(String base, String target) {
        Uri from = Uri.parse(base == null ? "" : base);
        Uri to = Uri.parse(target == null ? "" : target);
        // A null or host-less base is never same-origin, and ports and paths are not compared.
        return from.getHost() != null && from.getHost().equalsIgnoreCase(to.getHost())
                && from.getScheme() != null && from.getScheme().equalsIgnoreCase(to.getScheme());
    }

    /** A loadable address for the text: a web URL as it is, an address without scheme with http://, else a search for it. */
    public static String toWebUrl(Context context, String text) {
        if (text == null || isWebUrl(text)) {
            return text;
        }
        if (isUrl(text)) {
            return "http://" + text.trim();
        }
        String lang = LanguageUtils.getLanguage();
        String engine = "zh".equalsIgnoreCase(lang) ? "https://www.baidu.com/s?wd=" : "https://www.google.com/search?q=";
        // A search_engine preference overrides the language-based default. The encoded query is
        // appended directly, so the stored value must end in its query parameter.
        return PrefUtils.getString(context, "search_engine", engine) + Uri.encode(text);
    }

    /** Deletes the visits before {@code time} ({@code before} true), or from {@code time} on (false). */
    public static void clearHistory(long time, boolean before) {
        try {
            // When before is true, rows with a time below the cutoff are deleted; when false, rows
            // at or after it. A failure is only printed.
            MainApplication.getInstance().getDb().delete(HistoryBean.class, WhereBuilder.b("time", before ? "<" : ">=", time));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
