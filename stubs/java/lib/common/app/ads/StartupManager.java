// Stand-in for the ad SDK's start-up (the ad SDK can't be had here): it only records that the SDK was started.
package lib.common.app.ads;

import android.app.Application;
import android.preference.PreferenceManager;

import cn.seltelor.ggstudioweb.MainApplication;
import lib.common.update.UpdateState;

public class StartupManager {

    public static void init(Application application, String host) {
        UpdateState.setAdInitialized(true);
    }

    public static void start() {
        UpdateState.setAdInitialized(true);
    }

    /** Starts the SDK once the first-run guide was accepted. */
    public static void checkStartup() {
        if (!PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getBoolean("isFirst", true)) {
            UpdateState.setAdInitialized(true);
        }
    }
}
