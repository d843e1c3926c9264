/*
 * Tests settings, login, session and cloud-script flows with Robolectric against a fresh Backend
 * server for each test. The static helpers are shared with ScriptEditingTest. They click a view
 * and return the next started intent, press dialog buttons, read row tips and find inputs, and
 * each one drains the main looper so that posted work runs before the asserts. loginDemo logs in
 * through the real form, and the tests build on that session. They then check headers, remembered
 * input, restart behaviour, server logout, the cloud list and the settings choices.
 */
package cn.seltelor.ggstudioweb;

import static cn.seltelor.ggstudioweb.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import adblock.AdBlocker;
import ads.PrefUtils;
import app.core.api.ApiClient;
import app.core.model.ScriptEntity;
import cn.seltelor.ggstudioweb.activitys.v2.CloudScriptActivity;
import cn.seltelor.ggstudioweb.activitys.v2.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    /**
     * A new server for each test. The tests read its `server.requests` paths and write files into
     * its `dir`.
     */
    Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    /**
     * Robolectric's main looper is paused, so posted handlers, dialog results and toasts appear
     * only after this call.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns and gives null when nothing was
     * started, so each call sees only the newest start.
     */
    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Throws ClassCastException if the latest dialog is a framework AlertDialog. Use button for
     * that case.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Screens show either appcompat or framework AlertDialogs, and both types are handled. Idling
     * afterwards lets the button's listener take effect.
     */
    static void button(int which) {
        android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        idle();
    }

    /**
     * Each settings row holds a child tagged "tip" that shows the current choice.
     */
    static String tip(Activity a, int row) {
        return ((TextView) a.findViewById(row).findViewWithTag("tip")).getText().toString();
    }

    /**
     * Fills the real form with the privacy box checked, which is required. Finishing the activity
     * marks a successful login.
     */
    void loginDemo() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.privacy_policy_checkbox)).setChecked(true);
        ((EditText) login.findViewById(R.id.username)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.pwd)).setText("demo123");
        login.findViewById(R.id.btn_login).performClick();
        await(() -> login.isFinishing());
    }

    @Test
    public void accountRowOpensLoginThenUserInfoWithToken() throws Exception {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Before any login, the account row opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), click(c.get(), R.id.userInfo).getComponent().getClassName());
        loginDemo();
        // Pause and resume make the settings screen reread the session and show the user name.
        c.pause().resume();
        assertEquals("demo@example.com", ((TextView) c.get().findViewById(R.id.username)).getText().toString());
        Intent web = click(c.get(), R.id.userInfo);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The user-info page sends the session token in a "token" request header.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals(MainApplication.getInstance().getLoginUser().token,
                shadowOf(page.webView).getLastAdditionalHttpHeaders().get("token"));
    }

    @Test
    public void loginFormChecksInputAndRemembersIt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.username), pwd = login.findViewById(R.id.pwd);
        // The privacy box is checked first: with it unchecked, only the privacy toast comes,
        // whatever the fields hold.
        login.findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals(login.getString(R.string.privacy_policy_check), ShadowToast.getTextOfLatestToast());
        ((CheckBox) login.findViewById(R.id.privacy_policy_checkbox)).setChecked(true);
        // Each row is account, password and expected toast. In order: an empty account, an account
        // that is not an e-mail address, then an empty password.
        String[][] refused = {{"", "x", "请输入账号"}, {"demo", "x", "账号只能是绑定的邮箱"}, {"demo@example.com", "", "请输入密码"}};
        for (String[] r : refused) {
            user.setText(r[0]);
            pwd.setText(r[1]);
            login.findViewById(R.id.btn_login).performClick();
            idle();
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        // A refused login with auto-login checked still stores the account, the password and the
        // checkbox, as the next LoginActivity shows.
        pwd.setText("wrong");
        ((CheckBox) login.findViewById(R.id.autoLogin)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        await(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainApplication.getInstance().isLoggedIn());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("demo@example.com", ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals("wrong", ((EditText) again.findViewById(R.id.pwd)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.autoLogin)).isChecked());
        EditText remembered = again.findViewById(R.id.pwd);
        // With the field 400 px wide, an ACTION_UP at x=395 falls at its right end, where a touch
        // clears the password.
        remembered.layout(0, 0, 400, 60);
        long t = android.os.SystemClock.uptimeMillis();
        remembered.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 395, 30, 0));
        assertEquals("", remembered.getText().toString());
        // Forgot password, register and privacy policy all open the v2 WebActivity.
        for (int id : new int[]{R.id.forget_pwd, R.id.goto_reg, R.id.privacy_policy}) {
            assertEquals(cn.seltelor.ggstudioweb.activitys.v2.WebActivity.class.getName(), click(again, id).getComponent().getClassName());
        }
    }

    @Test
    public void savedSessionComesBackOnlyWithAutoLogin() throws Exception {
        loginDemo();
        MainApplication.getInstance().onCreate(); // the app's process starts again
        assertFalse(MainApplication.getInstance().isLoggedIn());
        // The form is prefilled from the earlier login, so only auto-login has to be checked.
        // After the next restart the session comes back.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.autoLogin)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        await(() -> login.isFinishing());
        MainApplication.getInstance().onCreate();
        assertTrue(MainApplication.getInstance().isLoggedIn());
    }

    @Test
    public void sessionTheServerForgotLogsOutAndOpensLogin() throws Exception {
        loginDemo();
        new Backend(); // the server starts again and knows the token no more
        CloudScriptActivity list = Robolectric.buildActivity(CloudScriptActivity.class).setup().get();
        // A token the server no longer knows logs the app out as soon as the cloud list loads, and
        // opens LoginActivity.
        await(() -> !MainApplication.getInstance().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutCallsServerAndClearsSession() throws Exception {
        loginDemo();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Logout asks for confirmation. The positive button clears the session and resets the name
        // row at once, and the server call may arrive later.
        click(s, R.id.logout);
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(MainApplication.getInstance().isLoggedIn());
        assertEquals(s.getString(R.string.nologin), ((TextView) s.findViewById(R.id.username)).getText().toString());
        await(() -> backend.server.requests.contains("/api/user/logout"));
    }

    @Test
    public void myCloudScriptsListDeleteAndDownload() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // My scripts needs a session and opens LoginActivity before login.
        assertEquals(LoginActivity.class.getName(), click(s, R.id.my_script).getComponent().getClassName());
        loginDemo();
        String token = MainApplication.getInstance().getLoginUser().token;
        String body = "// ==UserScript==\n// @name         Cloud one\n// @match        https://*\n// ==/UserScript==\nrun();";
        // Seeds two cloud scripts with the session token. c1's body is the Base64 of a full
        // userscript. c2 gets a short Base64 body.
        Backend.call(h -> ApiClient.uploadScript(h, token, "c1", "Cloud one", "", "0",
                android.util.Base64.encodeToString(body.getBytes(), android.util.Base64.NO_WRAP)));
        Backend.call(h -> ApiClient.uploadScript(h, token, "c2", "Cloud two", "", "0", "eA=="));
        // After login the same row starts the list screen, and the intent it returns is used to
        // build it.
        CloudScriptActivity list = Robolectric.buildActivity(CloudScriptActivity.class, click(s, R.id.my_script)).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        await(() -> rv.getAdapter().getItemCount() == 2);

        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The neutral button on item 0 downloads it into the DB under id c1, with the uploaded
        // name and match.
        button(AlertDialog.BUTTON_NEUTRAL);
        await(() -> MainApplication.getInstance().getDb().findById(ScriptEntity.class, "c1") != null);
        ScriptEntity saved = MainApplication.getInstance().getDb().findById(ScriptEntity.class, "c1");
        assertEquals("Cloud one", saved.name);
        assertEquals("https://*", saved.match);

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The negative button on item 1 deletes it from the cloud, and the list shrinks to one
        // item.
        button(AlertDialog.BUTTON_NEGATIVE);
        await(() -> rv.getAdapter().getItemCount() == 1);
    }

    @Test
    public void choicesShareContactVersionAndBlockAds() throws Exception {
        Robolectric.buildActivity(BrowserActivity.class).setup();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(s, R.id.search_engine);
        ListView list = dialog().getListView();
        // Item 1 stores its search URL prefix under "search_engine" and updates the row tip.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals("Bing", tip(s, R.id.search_engine));
        assertEquals("https://www.bing.com/search?q=", PrefUtils.getString(s, "search_engine", ""));

        click(s, R.id.show_mode);
        // Item 2 stores "night" and applies MODE_NIGHT_YES at once.
        shadowOf(dialog().getListView()).performItemClick(2);
        idle();
        assertEquals("night", PrefUtils.getString(s, "show_mode", ""));
        assertEquals("Night", tip(s, R.id.show_mode));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        click(s, R.id.ua);
        // Item 3 opens a custom-text dialog. The positive button saves its EditText text as the UA
        // and shows it in the tip.
        shadowOf(dialog().getListView()).performItemClick(3);
        idle();
        EditText input = findEdit(dialog().getWindow().getDecorView());
        input.setText("MyAgent/1");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("MyAgent/1", PrefUtils.getString(s, "ua", ""));
        assertEquals("MyAgent/1", tip(s, R.id.ua));

        assertEquals(Intent.ACTION_CHOOSER, click(s, R.id.tuijian).getAction());
        assertEquals(WebActivity.class.getName(), click(s, R.id.privacy_policy).getComponent().getClassName());
        assertEquals(WebActivity.class.getName(), click(s, R.id.feedback).getComponent().getClassName());
        assertEquals("mailto:contact@appvendor.example", click(s, R.id.contact).getDataString());
        assertTrue(((TextView) s.findViewById(R.id.version_name)).getText().toString().endsWith("1.0"));
        // With the server's default config, the version row shows the new-version dialog.
        click(s, R.id.version);
        await(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing()
                && s.getString(R.string.new_version).equals(((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        dialog().dismiss();
        // The versioncode header shows the app's version code is 1. With latestVersionCode 1 the
        // server is not newer, so the app shows the latest-version toast.
        java.nio.file.Files.writeString(backend.dir.resolve("config.json"), "{\"latestVersionCode\": 1}");
        click(s, R.id.version);
        await(() -> s.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()));

        Switch block = s.findViewById(R.id.blockAdIsChecked);
        AdBlocker.init();
        // Switching off first makes sure setChecked(true) is a real change. If the switch were
        // already on, the listener would not fire.
        block.setChecked(false);
        block.setChecked(true);
        assertTrue(AdBlocker.isBlocked("https://pagead2.googlesyndication.com/x.js"));
        block.setChecked(false);
        assertFalse(AdBlocker.isBlocked("https://pagead2.googlesyndication.com/x.js"));
        // Turning blocking off also stores false, so the check passes only if the switch wrote the
        // preference.
        assertFalse(PrefUtils.getBoolean(s, "blockAdIsChecked", true));
    }

    /**
     * Depth-first search that returns the first EditText under v, or null if there is none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
