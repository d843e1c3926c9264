/*
 * A subclass with a private constructor whose static request hides the parent's. A fetcher made
 * through this name starts only when enqueue or check is called.
 */
package lib.common.util;

import android.app.Activity;

/** The remote config under this version's name: see {@link lib.common.utils.ConfigFetcher}. */
public class ConfigFetcher extends lib.common.utils.ConfigFetcher {

    private ConfigFetcher(Activity activity, String url, String tag) {
        super(activity, url, tag);
    }

    public static ConfigFetcher request(Activity activity, String url, String tag) {
        return new ConfigFetcher(activity, url, tag);
    }
}
