/*
 * Reads and writes single string, boolean and long values in the default SharedPreferences, which
 * are fetched anew on each call.
 */
package ads;

import android.content.Context;
import android.preference.PreferenceManager;

/** Get and put of the app's preferences, on the default SharedPreferences. */
public class PrefUtils {

    public static String getString(Context context, String key, String defValue) {
        // The default comes back when the key is absent; reading a key stored under another type
        // throws ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }
}
