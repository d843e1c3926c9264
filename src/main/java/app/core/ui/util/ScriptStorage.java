/*
 * Saves editor text as a Base64 body with an id and a timestamp, and reads name, match, require
 * and runtime back from the body's UserScript header.
 */
package app.core.ui.util;

import android.content.Context;
import android.util.Base64;

import org.xutils.ex.DbException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.model.ScriptEntity;
import app.core.ui.script.ScriptHelper;
import cn.seltelor.ggstudioweb.MainApplication;

/** Saves scripts to the one store and reads their UserScript header. */
public class ScriptStorage {
    private static final Pattern HEADER_LINE = Pattern.compile("^\\s*//\\s*@(\\S+)[ \\t]*(.*?)\\s*$", Pattern.MULTILINE);

    /** Stores the editor's content as the Base64 body; a new unique id when it has none; time = now. */
    public static void saveScript(Context context, ScriptEntity script, String content) throws DbException {
        script.code = Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        if (script.id == null || script.id.isEmpty()) {
            // A random UUID keeps new records from sharing a key.
            script.id = UUID.randomUUID().toString();
        }
        script.updatetime = "" + System.currentTimeMillis();
        // Writes a new row, or replaces the row with this id.
        MainApplication.getInstance().getDb().saveOrUpdate(script);
    }

    /** Fills name, match, require and runtime from the {@code // ==UserScript==} header of the Base64 body. */
    public static void applyCode(ScriptEntity entity, String code) {
        String body = ScriptHelper.getCode(code);
        int start = body.indexOf("==UserScript==");
        int end = body.indexOf("==/UserScript==");
        // Unless both markers are present and in order, the entity is left as it was.
        if (start < 0 || end < start) {
            return;
        }
        // Only lines between the two markers are read, so tags elsewhere in the body are ignored.
        Matcher m = HEADER_LINE.matcher(body.substring(start, end));
        while (m.find()) {
            String value = m.group(2);
            // Unknown keys are skipped, and a repeated key keeps its last value.
            switch (m.group(1)) {
                case "name":
                    entity.name = value;
                    break;
                case "match":
                    entity.match = value;
                    break;
                case "require":
                    entity.require = value;
                    break;
                case "runtime":
                    entity.runtime = value;
                    break;
            }
        }
    }
}
