package lib.common.utils;

/** Launch count and rating under this version's name: see {@link ads.RatingUtils}. */
public class AppHelper extends ads.RatingUtils {
}
