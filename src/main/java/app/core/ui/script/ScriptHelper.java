/*
 * Picks the scripts for a page by their match rules and runtime, builds the JavaScript that loads
 * a required URL, and turns stored Base64 bodies back into text.
 */
package app.core.ui.script;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.core.model.ScriptEntity;

/** Which scripts run on a page, and the JavaScript they run. */
public class ScriptHelper {

    /** The scripts whose {@code match} rule matches the URL and whose runtime is the one asked (empty = onPageFinished). */
    public static <T extends ScriptEntity> List<T> getScriptsForUrl(List<T> scripts, String url, String runtime) {
        // Never null: a null script list or url gives an empty list.
        List<T> result = new ArrayList<>();
        if (scripts == null || url == null) {
            return result;
        }
        for (T script : scripts) {
            // The runtime is compared exactly after trimming, so case and spelling must match the
            // caller's text.
            String scriptRuntime = TextUtils.isEmpty(script.runtime) ? "onPageFinished" : script.runtime.trim();
            if (scriptRuntime.equals(runtime) && matches(script.match, url)) {
                result.add(script);
            }
        }
        return result;
    }

    /** UserScript {@code @match}: {@code *} is any run of characters; rules are separated by spaces, commas or semicolons. */
    public static boolean matches(String match, String url) {
        if (TextUtils.isEmpty(match)) {
            return false;
        }
        for (String rule : match.trim().split("[\\s,;]+")) {
            if (rule.isEmpty()) {
                continue;
            }
            List<String> parts = new ArrayList<>();
            for (String part : rule.split("\\*", -1)) {
                parts.add(Pattern.quote(part));
            }
            if (Pattern.matches(TextUtils.join(".*", parts), url)) {
                return true;
            }
        }
        return false;
    }

    /** JavaScript that adds a {@code <script src>} for the URL to the page. */
    public static String getRequireCode(String require) {
        // The trimmed require text is placed inside single quotes as the script element's src.
        return "try{" +
                "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                "script.src = '" + require.trim() + "';" +
                "if(document.getElementsByTagName('head')) { document.getElementsByTagName('head')[0].appendChild(script); } else {document.getElementsByTagName('body')[0].appendChild(script);};" +
                "}catch(err){" +
                "console.log('err: '+err.description);" +
                "};";
    }

    /** The script body from its Base64 form. */
    public static String getCode(String code) {
        // Invalid Base64 throws IllegalArgumentException; the decoded bytes are read as UTF-8.
        return new String(Base64.decode(code, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
