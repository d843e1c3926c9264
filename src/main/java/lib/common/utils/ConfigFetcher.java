/*
 * Each fetcher appends a tag parameter to its URL and fetches once on a new thread. It parses the
 * JSON body with Gson into a Config and hands that Config to every registered listener of the
 * three callback types. A failed request produces a Config whose error field is set. Listeners
 * added after the fetch completes are served at once from the stored result. apply persists a
 * result through ConfigTracker into the preferences and UpdateState, and a manual check also shows
 * the update dialog or a toast.
 */
package lib.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import ads.PrefUtils;
import app.core.api.ApiClient;
import cn.seltelor.ad.models.GuanggaoweiModel;
import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.R;
import lib.common.ad.manager.AdManager;
import lib.common.update.UpdateState;

/**
 * The remote config and update check, under every version's names: fetches the config URL on a
 * background thread, hands the result to the listeners, and applies it on request.
 */
public class ConfigFetcher {

    /** The remote config. Every result is a {@link Config}, so each version's listener type takes it. */
    public static class ConfigResult {
        public int latestVersionCode;
        public String latestVersionName;
        public boolean forced;
        public String downloadUrl;
        public boolean adEnabled;
        public String host;
        public String adHost;
        public List<GuanggaoweiModel> adSlots;
        /** Set when the request failed. */
        public String error;
    }

    public static class UpdateInfo extends ConfigResult {
    }

    public static class Config extends UpdateInfo {
    }

    public interface ConfigListener {
        void onResult(ConfigResult result);
    }

    public interface Callback {
        void onResult(UpdateInfo info);
    }

    public interface Listener {
        void onConfigLoaded(Config config);
    }

    /** Keeps the last config in the preferences and sets the app's state from it: forced, ads on/off, ad slots, hosts. */
    public static class ConfigTracker {
        private final Context context;

        public ConfigTracker(Context context) {
            this.context = context;
        }

        public void save(ConfigResult result) {
            // A missing or failed result leaves the saved config and the app state untouched, so
            // the previous values stay in effect.
            if (result == null || result.error != null) {
                return;
            }
            // The whole result is serialised to JSON and replaces the previous one under a single
            // key.
            PrefUtils.putString(context, "remote_config", new Gson().toJson(result));
            UpdateState.forced = result.forced;
            UpdateState.adEnabled = result.adEnabled;
            UpdateState.setValid(true);
            AdManager.getInstance().setAdSlots(result.adSlots);
            // Empty hosts don't overwrite the stored ones, so a config without hosts keeps the
            // last known values.
            if (!TextUtils.isEmpty(result.host)) {
                PrefUtils.putString(context, "host", result.host);
            }
            if (!TextUtils.isEmpty(result.adHost)) {
                PrefUtils.putString(context, "geekappad_host", result.adHost);
            }
        }

        /**
         * Same as save, and so is record.
         */
        public void track(ConfigResult result) {
            save(result);
        }

        public void record(ConfigResult result) {
            save(result);
        }
    }

    public static class Cache extends ConfigTracker {
        public Cache(Context context) {
            super(context);
        }
    }

    protected final Activity activity;
    private final String url;
    /**
     * Holds listeners of any of the three interfaces; deliver works out which ones each listener
     * implements.
     */
    private final List<Object> listeners = new ArrayList<>();
    /**
     * Null until the fetch finishes, and guarded by this object's lock together with listeners.
     */
    private Config result;
    /**
     * Makes a fetcher send its request at most once, however many times start is called.
     */
    private boolean started;

    protected ConfigFetcher(Activity activity, String url, String tag) {
        this.activity = activity;
        // Example: url "a/b" with tag "x y" becomes "a/b?tag=x%20y"; a url that already has a
        // query gets "&tag=" instead.
        this.url = url + (url.contains("?") ? "&" : "?") + "tag=" + Uri.encode(tag);
    }

    /** Starts fetching at once. */
    public static ConfigFetcher create(Activity activity, String url, String tag) {
        return new ConfigFetcher(activity, url, tag).start();
    }

    /** A request that starts with {@link #enqueue}. */
    public static ConfigFetcher request(Activity activity, String url, String tag) {
        return new ConfigFetcher(activity, url, tag);
    }

    public void enqueue(ConfigListener listener) {
        addListener(listener);
        // start returns at once if a request is already running or finished.
        start();
    }

    public void addListener(ConfigListener listener) {
        listen(listener);
    }

    /**
     * Only registers the listener; the request must be started by create, enqueue or check.
     */
    public void setListener(Listener listener) {
        listen(listener);
    }

    public void check(Callback callback) {
        listen(callback);
        start();
    }

    protected synchronized ConfigFetcher start() {
        if (started) {
            return this;
        }
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Config config;
                try {
                    // Any exception from the request or from parsing becomes an error Config and
                    // does not escape the thread.
                    config = new Gson().fromJson(ApiClient.request(url, null), Config.class);
                } catch (Exception e) {
                    config = new Config();
                    // Only the exception's simple class name is kept, and showResult later uses it
                    // as the toast text.
                    config.error = "Exception: " + e.getClass().getSimpleName();
                }
                List<Object> waiting;
                synchronized (ConfigFetcher.this) {
                    result = config;
                    // The list is copied under the lock and iterated outside it, so callbacks run
                    // on this worker thread without holding the lock.
                    waiting = new ArrayList<>(listeners);
                }
                for (Object listener : waiting) {
                    deliver(listener, config);
                }
            }
        }).start();
        return this;
    }

    private void listen(Object listener) {
        Config done;
        // The listener is added and the result read under the same lock the fetch thread uses.
        // Each listener is therefore served exactly once: either it is in the copied list, or it
        // sees the stored result here.
        synchronized (this) {
            listeners.add(listener);
            done = result;
        }
        if (done != null) {
            deliver(listener, done);
        }
    }

    /**
     * A listener that implements more than one interface is called once for each interface it
     * implements.
     */
    private static void deliver(Object listener, Config config) {
        if (listener instanceof ConfigListener) {
            ((ConfigListener) listener).onResult(config);
        }
        if (listener instanceof Callback) {
            ((Callback) listener).onResult(config);
        }
        if (listener instanceof Listener) {
            ((Listener) listener).onConfigLoaded(config);
        }
    }

    /** Applies the config to the app's state; silent, but for a manual check (interactive), which shows the update result. Call on the main thread. */
    public void apply(ConfigResult result, boolean interactive) {
        // The result is saved whether or not the check is interactive; save ignores an error
        // result.
        new ConfigTracker(activity.getApplicationContext()).record(result);
        if (interactive) {
            showResult(result, true);
        }
    }

    public void applyConfig(ConfigResult config, boolean interactive) {
        apply(config, interactive);
    }

    /** A newer version: the update dialog (a forced one can't be dismissed); else a toast when interactive. */
    public void showResult(final ConfigResult info, boolean interactive) {
        // A finishing activity gets no toast or dialog, because its window is going away.
        if (activity.isFinishing()) {
            return;
        }
        if (info.error != null) {
            if (interactive) {
                Toast.makeText(activity, info.error, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Example: with an installed version code of 12, a config code of 12 or less counts as up
        // to date, and only a manual check shows a toast. A code of 13 opens the dialog.
        if (info.latestVersionCode <= MainApplication.getInstance().getVersionCode()) {
            if (interactive) {
                Toast.makeText(activity, R.string.latest_version, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.new_version)
                .setMessage(info.latestVersionName)
                .setCancelable(!info.forced)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)));
                    }
                });
        if (!info.forced) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }
}
