/*
 * Static defaults for the server base, the privacy page, the edition label and the config option.
 * The non-final baseUrl and privacyPolicyUrl start from the constants and can be reassigned at run
 * time.
 */
package config;

/** The app's constants, under every version's names. */
public class AppConfig {
    /** The API base (the app's server; plain http so that runs and tests can point it at a local stand-in). */
    public static final String BASE_URL = "http://www.webtools.example/";
    public static String baseUrl = BASE_URL;
    /**
     * Built from the constant, so reassigning baseUrl does not change this value.
     */
    public static final String PRIVACY_POLICY_URL = BASE_URL + "ggstudioweb/privacy.html";
    public static String privacyPolicyUrl = PRIVACY_POLICY_URL;
    /** The edition shown beside the version and sent with the update check. */
    public static final String VERSION_NAME = "v2";
    /** What the browser's config request asks for. */
    public static final String CONFIG_OPTIONS = "ad";
}
