package lib.common.util;

/** The app's log under this version's name: see {@link ads.Logger}. */
public class Logger extends ads.Logger {
}
