/*
 * Starts a ConfigFetcher for the activity, url and tag. The constructor is private, so every
 * instance comes from create and is already started.
 */
package ads;

import android.app.Activity;

/** The remote config under this version's name: see {@link lib.common.utils.ConfigFetcher}. */
public class AdLoader extends lib.common.utils.ConfigFetcher {

    private AdLoader(Activity activity, String url, String tag) {
        super(activity, url, tag);
    }

    public static AdLoader create(Activity activity, String url, String tag) {
        return (AdLoader) new AdLoader(activity, url, tag).start();
    }
}
