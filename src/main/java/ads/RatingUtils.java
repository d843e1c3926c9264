/*
 * Counts launches and keeps the first launch time in preferences, to time a rating prompt and open
 * the market page. init must run first, because the other reads use the context it stores.
 */
package ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Launch count and the rating prompt. */
public class RatingUtils {
    private static boolean counted;
    private static Context appContext;

    /** Counts a launch, once per process. */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        // The context is refreshed on every call, but the count rises only once per process
        // however often init is called.
        if (counted) {
            return;
        }
        counted = true;
        PrefUtils.putLong(appContext, "launch_count", getLaunchCount() + 1);
        if (PrefUtils.getLong(appContext, "first_launch_time", 0) == 0) {
            PrefUtils.putLong(appContext, "first_launch_time", System.currentTimeMillis());
        }
    }

    public static long getLaunchCount() {
        return PrefUtils.getLong(appContext, "launch_count", 0);
    }

    /** True once that many days have passed since the first launch. */
    public static boolean shouldPrompt(float days) {
        // With no first launch stored, first is now, so the answer is true only when days is zero
        // or less.
        long first = PrefUtils.getLong(appContext, "first_launch_time", System.currentTimeMillis());
        // Days become milliseconds: 1.5 days gives 1.5 × 86,400,000 = 129,600,000.
        return System.currentTimeMillis() - first >= (long) (days * 24 * 3600 * 1000L);
    }

    public static boolean canPrompt(float days) {
        return shouldPrompt(days);
    }

    /** This package's page in the app market. */
    public static void openMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
