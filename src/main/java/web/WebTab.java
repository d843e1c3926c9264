/*
 * Holds one open page's URL, title and private flag, and a link to its fragment that getFragment
 * returns only while this activity's fragment manager holds it.
 */
package web;

import androidx.fragment.app.FragmentActivity;

/** An open page. */
public class WebTab {
    public String url;
    public String title;
    /** A private tab records no history. */
    public boolean inPrivate;
    /** The page's fragment, set by {@link WebFragment#newInstance}. */
    WebFragment fragment;

    /** The tab's fragment in this activity, or null until it exists there. */
    public WebFragment getFragment(FragmentActivity activity) {
        // A fragment that has not been added yet, or that belongs to another activity's manager,
        // is not in this list, so callers get null.
        if (fragment == null || !activity.getSupportFragmentManager().getFragments().contains(fragment)) {
            return null;
        }
        return fragment;
    }
}
