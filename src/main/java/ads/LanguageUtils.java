/*
 * Reads the default locale's language and this app's own versionName.
 */
package ads;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

public class LanguageUtils {

    /** The system language code, e.g. "zh", "en". */
    public static String getLanguage() {
        // Follows Locale.getDefault, so it changes whenever the default locale does.
        return Locale.getDefault().getLanguage();
    }

    /** The package's versionName. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns empty text when the package manager can't find this package.
            return "";
        }
    }
}
