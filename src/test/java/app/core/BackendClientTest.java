package app.core;

import static cn.seltelor.ggstudioweb.Backend.await;
import static cn.seltelor.ggstudioweb.Backend.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.app.AlertDialog;

import api.ApiService;
import app.core.api.ApiClient;
import app.core.model.ScriptDetailResponse;
import app.core.model.ScriptListResponse;
import app.core.model.SimpleResponse;
import app.core.ui.account.LoginRequest;
import cn.seltelor.ggstudioweb.Backend;
import cn.seltelor.ggstudioweb.BaseActivity;
import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.R;
import cn.seltelor.ggstudioweb.bean.BaseResp;
import lib.common.utils.ConfigFetcher;

@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {
    Backend backend;
    BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    String login() throws Exception {
        new LoginRequest().login(activity, "demo@example.com", "demo123", true, true, false, null);
        await(() -> MainApplication.getInstance().isLoggedIn());
        return MainApplication.getInstance().getLoginUser().token;
    }

    @Test
    public void loginKeepsSessionAndClosesScreen() throws Exception {
        login();
        assertEquals("demo@example.com", MainApplication.getInstance().getLoginUser().account);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        new LoginRequest().login(activity, "demo@example.com", "nope", true, true, false, null);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        assertFalse(MainApplication.getInstance().isLoggedIn());
    }

    @Test
    public void uploadedScriptIsListedDownloadedAndDeleted() throws Exception {
        String token = login();
        call(h -> ApiClient.uploadScript(h, token, "s1", "Mine", "", "0", "Ym9keQ=="));
        ScriptListResponse list = (ScriptListResponse) call(h -> ApiClient.requestScriptList(h, token)).obj;
        assertEquals("Mine", list.scripts.get(0).name);

        ScriptDetailResponse detail = (ScriptDetailResponse) call(h -> ApiClient.downloadScript(h, token, "s1")).obj;
        assertEquals("Ym9keQ==", detail.script.code);

        assertEquals(200, ((SimpleResponse) call(h -> ApiClient.deleteScript(h, token, "s1")).obj).code);
        list = (ScriptListResponse) call(h -> ApiClient.requestScriptList(h, token)).obj;
        assertTrue(list.scripts.isEmpty());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String token = login();
        assertEquals(200, ((BaseResp) call(h -> ApiService.logout(h, token)).obj).ret);
        assertEquals(401, ((SimpleResponse) call(h -> ApiClient.requestScriptList(h, token)).obj).code);
    }

    @Test
    public void refusedTokenLogsOutAndOpensLogin() throws Exception {
        login();
        SimpleResponse refused = (SimpleResponse) call(h -> ApiClient.requestScriptList(h, "bad")).obj;
        LoginRequest.handleFailure(activity, refused);
        assertNull(MainApplication.getInstance().getLoginUser());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.seltelor.ggstudioweb.activitys.v2.LoginActivity", next.getComponent().getClassName());
    }

    void checkConfig() throws Exception {
        ConfigFetcher fetcher = ConfigFetcher.create(activity, "http://console.webtools.example/api/common/config", "t");
        ConfigFetcher.ConfigResult[] got = new ConfigFetcher.ConfigResult[1];
        fetcher.addListener(r -> got[0] = r);
        await(() -> got[0] != null);
        fetcher.apply(got[0], true);
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        checkConfig();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("http://www.webtools.example/d/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameVersionShowsLatestToast() throws Exception {
        Files.writeString(backend.dir.resolve("config.json"), "{\"latestVersionCode\": 1, \"forced\": true}");
        checkConfig();
        assertEquals(activity.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
    }
}
