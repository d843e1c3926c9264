package lib.common.config;

/** The app's constants under this version's name: see {@link config.AppConfig}. */
public class AppConfig extends config.AppConfig {
}
