/*
 * An Application singleton holding the state every screen shares: the xUtils database, the
 * logged-in user, the theme mode and a single background thread for loading scripts. onCreate sets
 * instance first, so getInstance works for any code that runs after the app starts. It then
 * initialises xUtils and the rating helper, restores a saved user when auto-login is on, and
 * applies the saved show mode. The database opens lazily, on the first getDb call.
 */
package cn.seltelor.ggstudioweb;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ads.DayNightUtils;
import ads.PrefUtils;
import ads.RatingUtils;
import app.core.model.ScriptEntity;
import cn.seltelor.ggstudioweb.bean.CodeBean;
import cn.seltelor.ggstudioweb.bean.User;

public class MainApplication extends Application {
    private static MainApplication instance;
    /**
     * A single thread, so loadScripts requests run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private DbManager db;
    private User user;
    private Runnable callback;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        RatingUtils.init(this);
        // The saved session comes back only with the login screen's auto-login on.
        user = PrefUtils.getBoolean(this, "key_auto_login", false)
                ? new Gson().fromJson(PrefUtils.getString(this, "user", ""), User.class) : null;
        // Defaults to "system", which follows the device setting.
        setShowMode(PrefUtils.getString(this, "show_mode", "system"));
    }

    /**
     * synchronized so that the UI thread and the executor thread can never both open the database.
     */
    public synchronized DbManager getDb() throws DbException {
        if (db == null) {
            // The file lives in the app's standard databases directory, at schema version 1.
            db = x.getDb(new DbManager.DaoConfig().setDbDir(getDatabasePath("ggstudioweb.db").getParentFile())
                    .setDbName("ggstudioweb.db").setDbVersion(1));
            // One table, two classes: xUtils remembers per class whether its table exists, so both learn it now.
            db.getTable(ScriptEntity.class).createTableIfNotExists();
            db.getTable(CodeBean.class).createTableIfNotExists();
        }
        return db;
    }

    /** (A getUser() can't be declared here: the platform's Context has a hidden getUser() of its own.) */
    public User getLoginUser() {
        return user;
    }

    /** Keeps the session (restored at start with auto-login on); null logs out. */
    public void setUser(User user) {
        this.user = user;
        // Logging out stores an empty string. With auto-login on, the next start hands that to
        // Gson, which yields null for empty input, so no user comes back.
        PrefUtils.putString(this, "user", user == null ? "" : new Gson().toJson(user));
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for a version code that could not be read.
            return 0;
        }
    }

    /** Answers {@code what} 200 with the installed scripts newest first, or 500 with an error text. */
    public Future<?> loadScripts(final Handler handler) {
        // The work runs on the executor thread and its results go back through handler, so the
        // caller's Handler decides which thread sees them. The returned Future lets a caller
        // cancel a load that is still pending.
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sorted by updatetime descending, so the most recently updated script comes
                    // first.
                    List<CodeBean> scripts = getDb().selector(CodeBean.class).orderBy("updatetime", true).findAll();
                    handler.obtainMessage(200, scripts).sendToTarget();
                } catch (Exception e) {
                    handler.obtainMessage(500, "Exception: " + e.getClass().getSimpleName()).sendToTarget();
                }
            }
        });
    }

    /** A value of R.array.show_mode_value: follow the system, day or night. */
    public void setShowMode(String value) {
        if ("day".equals(value)) {
            DayNightUtils.applyDay(this);
        } else if ("night".equals(value)) {
            DayNightUtils.applyNight(this);
        } else {
            // Any other value, including the default "system", follows the device's night setting.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
}
