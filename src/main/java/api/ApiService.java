/*
 * Calls the server's logout path through ApiClient.post, whose answer arrives on the given
 * handler.
 */
package api;

import android.os.Handler;

import app.core.api.ApiClient;
import cn.seltelor.ggstudioweb.bean.BaseResp;

public class ApiService {

    /** Ends the session on the server; answers a {@link BaseResp}. */
    public static void logout(Handler handler, String token) {
        ApiClient.post(handler, "api/user/logout", BaseResp.class, "token", token);
    }
}
