/*
 * A ConfigFetcher that create builds and starts at once; the private constructor leaves no other
 * way to get one.
 */
package ads;

import android.app.Activity;

/** The remote config under this version's name: see {@link lib.common.utils.ConfigFetcher}. */
public class UpdateChecker extends lib.common.utils.ConfigFetcher {

    private UpdateChecker(Activity activity, String url, String tag) {
        super(activity, url, tag);
    }

    public static UpdateChecker create(Activity activity, String url, String tag) {
        return (UpdateChecker) new UpdateChecker(activity, url, tag).start();
    }
}
