package app.core.util;

/** The app's preferences under this version's name: see {@link ads.PrefUtils}. */
public class SharedPrefs extends ads.PrefUtils {
}
