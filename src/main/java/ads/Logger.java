/*
 * Writes debug lines through android.util.Log, using the app's tag when the caller gives none.
 */
package ads;

import android.util.Log;

/** Debug log of the app, under the forms each version calls. */
public class Logger {
    private static final String TAG = "ggstudioweb";

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }

    public static void log(String msg) {
        d(TAG, msg);
    }
}
