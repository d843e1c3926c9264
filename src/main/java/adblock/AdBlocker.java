/*
 * Loads a set of blocked hosts from an asset and answers whether a URL's host, or any parent
 * domain of it, is in the set while blocking is on. init builds the new set aside and swaps it in
 * whole, so isBlocked never sees a half-read list.
 */
package adblock;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import ads.Logger;
import cn.seltelor.ggstudioweb.MainApplication;

/** The request filter's rules: ad server hosts from assets/adblock/hosts.txt, one per line. */
public class AdBlocker {
    /**
     * Replaced, never changed in place; it starts empty, and blocking stays off until enable is
     * called.
     */
    private static volatile Set<String> hosts = new HashSet<>();
    private static volatile boolean enabled;

    public static synchronized void init() {
        Set<String> rules = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                MainApplication.getInstance().getAssets().open("adblock/hosts.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim().toLowerCase();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rules.add(line);
                }
            }
        } catch (Exception e) {
            Logger.d("AdBlocker", "init: " + e);
        }
        // Assigned even after a read error, so a failed load keeps whatever lines were read before
        // it, or none.
        hosts = rules;
    }

    public static void refresh() {
        init();
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /** True when blocking is on and the URL's host, or a domain above it, is in the rules. */
    public static boolean isBlocked(String url) {
        if (!enabled || url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        while (host != null && !host.isEmpty()) {
            if (hosts.contains(host.toLowerCase())) {
                return true;
            }
            // Drops the leftmost label on each pass: a.ads.example.com, then ads.example.com,
            // example.com and com, and stops when no dot remains.
            int dot = host.indexOf('.');
            host = dot < 0 ? null : host.substring(dot + 1);
        }
        return false;
    }
}
