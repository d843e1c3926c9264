/*
 * Process-wide static flags that ConfigTracker.save writes and other code reads. The volatile
 * fields make a write on one thread visible to readers on others. The fields valid and
 * adInitialized are reached only through their accessors.
 */
package lib.common.update;

/** What the remote config said, and the app's fixed request values. */
public class UpdateState {
    public static final String CHANNEL = "official";
    public static final String CLIENT_TYPE = "android";
    /**
     * Accepts a local part of word characters, dots, plus and minus signs, then a domain of at
     * least two dot-separated labels.
     */
    public static final String EMAIL_REGEX = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";
    public static String channel = CHANNEL;
    /** What the launch config request asks for. */
    public static String requestConfig = "launch";
    public static volatile boolean forced;
    public static volatile boolean adEnabled;
    private static volatile boolean valid;
    private static volatile boolean adInitialized;

    /** True once a remote config was applied. */
    public static boolean isValid() {
        return valid;
    }

    public static void setValid(boolean value) {
        valid = value;
    }

    public static boolean isAdInitialized() {
        return adInitialized;
    }

    public static void setAdInitialized(boolean value) {
        adInitialized = value;
    }
}
