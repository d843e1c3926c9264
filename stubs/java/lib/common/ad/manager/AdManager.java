// Stand-in for the ad SDK's manager (the ad SDK can't be had here): it shows no real ads. The slots
// come from the remote config; with ads on, a splash reports an ad shown and goes straight on.
package lib.common.ad.manager;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import cn.seltelor.ad.models.GuanggaoweiModel;
import lib.common.ad.listener.AdListener;
import lib.common.update.UpdateState;

public class AdManager {
    /** Sent when an ad was shown. */
    public static final String SHOW_ACTION = "cn.seltelor.ad.SHOW_ACTION";
    private static final AdManager INSTANCE = new AdManager();
    private volatile List<GuanggaoweiModel> adSlots;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void setAdSlots(List<GuanggaoweiModel> slots) {
        adSlots = slots;
    }

    /** The configured slot of this type, or null. */
    public GuanggaoweiModel getAdSlot(int type, String name) {
        List<GuanggaoweiModel> slots = adSlots;
        if (slots != null) {
            for (GuanggaoweiModel slot : slots) {
                if (slot.type == type && (name == null || name.equals(slot.name))) {
                    return slot;
                }
            }
        }
        return null;
    }

    /** Starts the intent and closes the splash; with ads on and a slot, reports the (stand-in) ad shown first. */
    public void showSplashAd(Activity activity, GuanggaoweiModel slot, ViewGroup container, Intent intent, AdListener listener) {
        if (UpdateState.adEnabled && slot != null) {
            listener.onAdShow(slot, 0, slot.gglmname);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(SHOW_ACTION));
        }
        activity.startActivity(intent);
        activity.finish();
    }
}
