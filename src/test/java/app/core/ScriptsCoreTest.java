/*
 * Runs Robolectric tests of the script core: which scripts match a URL and a runtime, how a saved
 * script keeps its body and header fields, and the order in which the application's loader answers
 * with stored scripts through a handler.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.model.ScriptEntity;
import app.core.ui.script.ScriptHelper;
import app.core.ui.util.ScriptStorage;
import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.bean.CodeBean;

@RunWith(RobolectricTestRunner.class)
public class ScriptsCoreTest {

    /**
     * Fills only name, match and runtime; everything else keeps its default.
     */
    static ScriptEntity script(String name, String match, String runtime) {
        ScriptEntity s = new ScriptEntity();
        s.name = name;
        s.match = match;
        s.runtime = runtime;
        return s;
    }

    @Test
    public void matchRuleKeepsScriptsForUrlAndRuntime() {
        // From the assertions, a runtime that is empty or null counts as onPageFinished, a match
        // may list several patterns split by a semicolon, and the results keep list order.
        List<ScriptEntity> all = Arrays.asList(
                script("exact", "https://a.example/page", ""),
                script("wild", "https://*.example/*", "onPageFinished"),
                script("other", "https://b.example/* ; http://c.example/*", null),
                script("started", "*", "onPageStarted"));
        List<String> names = new ArrayList<>();
        for (ScriptEntity s : ScriptHelper.getScriptsForUrl(all, "https://a.example/page", "onPageFinished")) names.add(s.name);
        assertEquals(Arrays.asList("exact", "wild"), names);
        assertEquals("other", ScriptHelper.getScriptsForUrl(all, "http://c.example/x", "onPageFinished").get(0).name);
        // The null-runtime "other" also matches this URL but is left out at page start, so
        // "started" comes first.
        assertEquals("started", ScriptHelper.getScriptsForUrl(all, "http://c.example/x", "onPageStarted").get(0).name);
        // A host that only begins with "a.example" fits none of the patterns, and "*" here belongs
        // to a page-start script.
        assertTrue(ScriptHelper.getScriptsForUrl(all, "https://a.example.evil/page", "onPageFinished").isEmpty());
    }

    @Test
    public void savedScriptRoundTripsAndHeaderParses() throws Exception {
        // The non-ASCII name checks that the stored form keeps characters beyond ASCII.
        String body = "// ==UserScript==\n// @name         Hello 世界\n// @require      https://cdn.example/jq.js\n"
                + "// @match        https://*.example/*\n// @runtime      onPageFinished\n// ==/UserScript==\n\nalert(1);";
        ScriptEntity s = new ScriptEntity();
        ScriptStorage.saveScript(MainApplication.getInstance(), s, body);
        // saveScript gives a new entity an id.
        assertTrue(s.id.length() > 0);
        // s.code holds the stored form; getCode gives back the exact body, header included.
        assertEquals(body, ScriptHelper.getCode(s.code));

        ScriptEntity parsed = new ScriptEntity();
        // applyCode reads name, match, require and runtime from the header lines of the stored
        // code.
        ScriptStorage.applyCode(parsed, s.code);
        assertEquals("Hello 世界", parsed.name);
        assertEquals("https://*.example/*", parsed.match);
        assertEquals("https://cdn.example/jq.js", parsed.require);
        assertEquals("onPageFinished", parsed.runtime);
    }

    @Test
    public void loadScriptsAnswersStoredScriptsNewestFirst() throws Exception {
        // An early updatetime puts this row behind the script saved next, which gets the current
        // time.
        ScriptEntity old = script("old", "*", "");
        old.id = "1";
        old.updatetime = "1000000000000";
        MainApplication.getInstance().getDb().saveOrUpdate(old);
        ScriptStorage.saveScript(MainApplication.getInstance(), script("new", "*", ""), "x");
        final List<Message> answers = new ArrayList<>();
        MainApplication.getInstance().loadScripts(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the handler's message is recycled after handleMessage
                // returns.
                answers.add(Message.obtain(msg));
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // 200 is the success reply, and obj carries the list, newest first.
        assertEquals(200, answers.get(0).what);
        List<CodeBean> list = (List<CodeBean>) answers.get(0).obj;
        assertEquals("new", list.get(0).name);
        assertEquals("old", list.get(1).name);
    }
}
