/*
 * Returns the app version string by delegating to LanguageUtils.getAppVersion.
 */
package lib.common.sdk.utils;

import android.content.Context;

import ads.LanguageUtils;

public class VersionUtil {

    public static String getVersionName(Context context) {
        return LanguageUtils.getAppVersion(context);
    }
}
