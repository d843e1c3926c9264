/*
 * A single shared registry of WebTab objects in opening order, plus a pointer to the current one.
 * Callers change it through add, select and remove, and getTabs hands out the backing list itself.
 */
package web;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** The open tabs and the current one. */
public class TabManager {
    private static final TabManager INSTANCE = new TabManager();
    private final List<WebTab> tabs = new ArrayList<>();
    private WebTab current;

    public static TabManager getInstance() {
        return INSTANCE;
    }

    public WebTab getCurrentTab() {
        return current;
    }

    /** The live list of tabs. */
    public List<WebTab> getTabs() {
        return tabs;
    }

    public int getTabCount() {
        return tabs.size();
    }

    /** Adds the tab (once); it becomes the current one. */
    public void addTab(WebTab tab) {
        // Adding a tab that is already present only makes it current and does not duplicate it.
        if (!tabs.contains(tab)) {
            tabs.add(tab);
        }
        current = tab;
    }

    public void selectTab(WebTab tab) {
        // Selecting a tab that isn't registered is ignored.
        if (tabs.contains(tab)) {
            current = tab;
        }
    }

    /** Closes the tab: its page is destroyed, and the last remaining tab (or none) becomes current. */
    public void removeTab(WebTab tab) {
        tabs.remove(tab);
        if (current == tab) {
            // Example: with tabs A, B and C and B current, closing B makes C current, and closing
            // C afterwards makes A current.
            current = tabs.isEmpty() ? null : tabs.get(tabs.size() - 1);
        }
        Fragment fragment = tab.fragment;
        if (fragment != null && fragment.isAdded()) {
            // The fragment is removed synchronously, allowing state loss, so it is gone before its
            // WebView is destroyed.
            fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        if (tab.fragment != null && tab.fragment.getWebView() != null) {
            tab.fragment.getWebView().destroy();
        }
    }
}
