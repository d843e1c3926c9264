/*
 * Posts the account and password to the login path and handles the answer on the main thread,
 * keeping the user in MainApplication on success. handleFailure turns a 401 answer from any call
 * into a logout and opens the login screen.
 */
package app.core.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import app.core.api.ApiClient;
import app.core.model.SimpleResponse;
import cn.seltelor.ggstudioweb.BaseActivity;
import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.activitys.v2.LoginActivity;
import cn.seltelor.ggstudioweb.bean.User;

/** Logs in against the server, and handles the server's "not logged in" answer. */
public class LoginRequest {
    /** The server's code for a missing or unknown token. */
    public static final int NOT_LOGGED_IN = 401;

    /**
     * The type Gson fills from the login answer, adding the user.
     */
    public static class LoginResponse extends SimpleResponse {
        public User user;
    }

    /**
     * On success the session is kept, the server's message shown and, with {@code finishOnSuccess},
     * the screen closes (RESULT_OK when {@code isForResult}); on failure the server's message is shown.
     * {@code callback}, when given, gets the answer's {@code what} and response too.
     */
    public void login(final Activity activity, String account, String password, final boolean showLoading,
                      final boolean finishOnSuccess, final boolean isForResult, final Handler callback) {
        if (showLoading && activity instanceof BaseActivity) {
            ((BaseActivity) activity).showLoading();
        }
        // The main looper puts the answer on the UI thread, where toasts and finishing the
        // activity belong.
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (showLoading && activity instanceof BaseActivity) {
                    ((BaseActivity) activity).hideLoading();
                }
                // For what 500, obj is the error text, so that text is what the toast shows.
                String text = String.valueOf(msg.obj);
                if (msg.what == 200) {
                    LoginResponse response = (LoginResponse) msg.obj;
                    text = response.message;
                    // Both code 200 and a user are needed; otherwise only the server's message is
                    // shown and the screen stays open.
                    if (response.code == 200 && response.user != null) {
                        MainApplication.getInstance().setUser(response.user);
                        if (finishOnSuccess) {
                            if (isForResult) {
                                activity.setResult(Activity.RESULT_OK);
                            }
                            activity.finish();
                        }
                    }
                }
                // Shown in every case, even after the screen may already be finishing.
                Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    // Forwards the same what and object, so the caller must tell 200 from 500
                    // itself.
                    callback.obtainMessage(msg.what, msg.obj).sendToTarget();
                }
                return true;
            }
        });
        ApiClient.post(handler, "api/user/login", LoginResponse.class, "account", account, "password", password);
    }

    /** Nothing for code 200; for "not logged in": logs out and opens the login screen. */
    public static void handleFailure(Activity activity, SimpleResponse response) {
        // A null response, or any code other than 401, is left alone.
        if (response == null || response.code != NOT_LOGGED_IN) {
            return;
        }
        // The user is cleared before the login screen opens.
        MainApplication.getInstance().setUser(null);
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }
}
