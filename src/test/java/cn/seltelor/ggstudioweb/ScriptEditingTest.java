/*
 * Drives the script screens with Robolectric against the app's own database and a Backend test
 * server. The screens covered are the local list, the code editor, the guided creator and the
 * clipboard import. Rows are seeded straight into the DB with store, then each test works the UI
 * and checks the DB, the started intents and the toasts. The click, button and idle helpers come
 * from SettingsAccountTest. In the editor test, login and upload go to the Backend created at its
 * start.
 */
package cn.seltelor.ggstudioweb;

import static cn.seltelor.ggstudioweb.Backend.await;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.button;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.click;
import static cn.seltelor.ggstudioweb.SettingsAccountTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.core.model.ScriptEntity;
import app.core.ui.script.ScriptHelper;
import cn.seltelor.ggstudioweb.activitys.v2.CloudScriptActivity;
import cn.seltelor.ggstudioweb.activitys.v2.CodeEditorActivity;
import cn.seltelor.ggstudioweb.activitys.v2.CodeListActivity;
import cn.seltelor.ggstudioweb.activitys.v2.LoginActivity;
import cn.seltelor.ggstudioweb.bean.User;

@RunWith(RobolectricTestRunner.class)
public class ScriptEditingTest {

    /**
     * Saves a minimal script with match "*" through saveOrUpdate. updatetime is kept as a string:
     * the list test below expects "2000" to sort above "1000".
     */
    static ScriptEntity store(String id, String name, String time) throws Exception {
        ScriptEntity s = new ScriptEntity();
        s.id = id;
        s.name = name;
        s.match = "*";
        s.updatetime = time;
        MainApplication.getInstance().getDb().saveOrUpdate(s);
        return s;
    }

    /**
     * Gives null once the row is deleted, which the delete check relies on.
     */
    static ScriptEntity stored(String id) throws Exception {
        return MainApplication.getInstance().getDb().findById(ScriptEntity.class, id);
    }

    /**
     * First waits for the adapter to hold count items. It then measures and lays the view out at
     * 1000x2000, because findViewHolderForAdapterPosition returns null for items that no layout
     * pass has bound.
     */
    static RecyclerView list(Activity a, int count) throws Exception {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        await(() -> rv.getAdapter().getItemCount() == count);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    @Test
    public void scriptListTogglesOpensDeletesAndAdds() throws Exception {
        store("a", "Old", "1000");
        store("b", "New", "2000");
        CodeListActivity a = Robolectric.buildActivity(CodeListActivity.class).setup().get();
        RecyclerView rv = list(a, 2);
        // The newer script ("b", time 2000) is at position 0, so the list is newest first.
        assertEquals("New", ((android.widget.TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText());
        ((Switch) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.enable)).performClick();
        // Clicking the switch turns the script off and writes "0" to its enable field at once.
        assertEquals("0", stored("b").enable);

        // Position 1 is "a". A tap opens the editor for a result, with the entity in the "code"
        // extra.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("a", ((ScriptEntity) edit.getSerializableExtra("code")).id);

        // A long press asks for confirmation, and only the positive button deletes the row.
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        button(AlertDialog.BUTTON_POSITIVE);
        assertNull(stored("a"));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_script_add));
        // Adding starts the editor with a new entity whose id is still null.
        assertNull(((ScriptEntity) shadowOf(a).getNextStartedActivity().getSerializableExtra("code")).id);
        // Cloud scripts need a session. Without one the app goes to LoginActivity. After setUser,
        // even an empty User is enough to open CloudScriptActivity.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_cloud_script));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        MainApplication.getInstance().setUser(new User());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_cloud_script));
        assertEquals(CloudScriptActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editorSavesSharesAsksAndUploads() throws Exception {
        Backend backend = new Backend();
        ScriptEntity script = new ScriptEntity();
        Intent start = new Intent(MainApplication.getInstance(), CodeEditorActivity.class).putExtra("code", script);
        CodeEditorActivity e = Robolectric.buildActivity(CodeEditorActivity.class, start).setup().get();
        ((EditText) e.findViewById(R.id.name)).setText("Greeter");
        ((EditText) e.findViewById(R.id.match)).setText("https://*");
        // Uploading before login is redirected to LoginActivity, just like the cloud menu.
        e.onOptionsItemSelected(new RoboMenuItem(R.id.action_uploadToCloud));
        assertEquals(LoginActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());

        e.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        android.webkit.WebView web = e.findViewById(R.id.webView);
        // Save does not read the code itself. It asks the page for the code by loading
        // `javascript:saveCodeClick();`, and the page answers through the `seltelor` bridge.
        assertEquals("javascript:saveCodeClick();", shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("seltelor");
        // Stands in for the page by calling saveCode on the registered bridge object through
        // reflection.
        bridge.getClass().getMethod("saveCode", String.class).invoke(bridge, "alert('hi');");
        // The save lands only after the main looper runs. The editor stays open after saving.
        idle();
        assertFalse(e.isFinishing());
        ScriptEntity saved = MainApplication.getInstance().getDb().selector(ScriptEntity.class).findFirst();
        assertEquals("Greeter", saved.name);
        // The stored code field is read back through ScriptHelper.getCode to get the plain source.
        assertEquals("alert('hi');", ScriptHelper.getCode(saved.code));

        // Share starts a chooser, and the real send intent is inside its EXTRA_INTENT.
        Intent share = click(e, R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is a userscript header holding the name, then a blank line, then the
        // code.
        assertTrue(text.startsWith("// ==UserScript==\n// @name         Greeter\n"));
        assertTrue(text.endsWith("// ==/UserScript==\n\nalert('hi');"));

        // Logs in straight through LoginRequest against the Backend, without the login screen.
        new app.core.ui.account.LoginRequest().login(e, "demo@example.com", "demo123", false, false, false, null);
        await(() -> MainApplication.getInstance().isLoggedIn());
        e.onOptionsItemSelected(new RoboMenuItem(R.id.action_uploadToCloud));
        // The upload is checked by the path that reached the test server.
        await(() -> backend.server.requests.contains("/api/script/upload"));

        ((EditText) e.findViewById(R.id.name)).setText("Changed");
        // The unsaved name change makes back ask first. Choosing the negative button still
        // finishes the editor, with RESULT_OK.
        e.onBackPressed();
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
    }

    @Test
    public void guideHandsNewScriptToEditor() {
        // Next checks the fields in order: an empty name gives one toast, then an empty match
        // gives another.
        GuideCreateActivity g = Robolectric.buildActivity(GuideCreateActivity.class).setup().get();
        click(g, R.id.btn_next);
        assertEquals(g.getString(R.string.tip_script_name_input), ShadowToast.getTextOfLatestToast());
        ((EditText) g.findViewById(R.id.name)).setText("Mine");
        click(g, R.id.btn_next);
        assertEquals(g.getString(R.string.tip_url_matching_rules_input), ShadowToast.getTextOfLatestToast());
        ((EditText) g.findViewById(R.id.match)).setText("https://*");
        click(g, R.id.runtime_selector);
        // Item 1 in the runtime list selects "onPageStarted".
        shadowOf(((AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(1);
        // Once both fields are filled, next starts the editor with a new entity carrying name,
        // match and runtime.
        ScriptEntity s = (ScriptEntity) click(g, R.id.btn_next).getSerializableExtra("code");
        assertEquals("Mine", s.name);
        assertEquals("https://*", s.match);
        assertEquals("onPageStarted", s.runtime);
    }

    @Test
    public void importInstallsScriptWithHeader() throws Exception {
        ImportCreateActivity i = Robolectric.buildActivity(ImportCreateActivity.class).setup().get();
        ClipboardManager cm = (ClipboardManager) i.getSystemService(Context.CLIPBOARD_SERVICE);
        // Text without a userscript header is refused with a toast. Install with nothing accepted
        // then gives the install tip.
        cm.setPrimaryClip(ClipData.newPlainText("", "no header"));
        click(i, R.id.btn_paste);
        assertEquals(i.getString(R.string.tip_paste_code_fail), ShadowToast.getTextOfLatestToast());
        click(i, R.id.btn_install);
        assertEquals(i.getString(R.string.tip_install), ShadowToast.getTextOfLatestToast());
        // A header with @name and @match is parsed into a stored script, and install finishes the
        // activity.
        cm.setPrimaryClip(ClipData.newPlainText("", "// ==UserScript==\n// @name         Pasted\n// @match        https://*\n// ==/UserScript==\nx();"));
        click(i, R.id.btn_paste);
        click(i, R.id.btn_install);
        ScriptEntity s = MainApplication.getInstance().getDb().selector(ScriptEntity.class).findFirst();
        assertEquals("Pasted", s.name);
        assertEquals("https://*", s.match);
        assertTrue(i.isFinishing());
    }
}
