/*
 * Reads the device's night setting and switches the app's AppCompat night mode; the applyDay and
 * applyNight pairs are the same calls under two names.
 */
package ads;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;

/** Day and night display through AppCompat's night mode. */
public class DayNightUtils {

    /** Whether the system is in night mode (the app's own resources carry the mode the app applied). */
    public static boolean isNightMode(Context context) {
        // Uses the system's resources, not the context's, so the answer ignores any mode set
        // through applyDayMode or applyNightMode.
        int mode = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void applyDayMode(Context context) {
        // setDefaultNightMode holds for the whole process, and AppCompat recreates started
        // activities to take it up.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static void applyNightMode(Context context) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    public static void applyDay(Context context) {
        applyDayMode(context);
    }

    public static void applyNight(Context context) {
        applyNightMode(context);
    }
}
