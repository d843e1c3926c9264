/*
 * Holds the enabled scripts from the database in one shared instance and gives each page the ones
 * whose match rule and runtime fit it. init replaces the list and release empties it.
 */
package ads;

import java.util.ArrayList;
import java.util.List;

import app.core.ui.script.ScriptHelper;
import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.bean.CodeBean;

/** The enabled scripts for the browser's tabs, reloaded from the store as each page starts. */
public class ScriptManager {
    private static final ScriptManager INSTANCE = new ScriptManager();
    /**
     * Swapped whole, never edited, so a reader keeps a consistent list while init runs.
     */
    private volatile List<CodeBean> scripts = new ArrayList<>();

    public static ScriptManager getInstance() {
        return INSTANCE;
    }

    /** (Re)loads the enabled scripts from the store. */
    public void init() {
        try {
            List<CodeBean> list = MainApplication.getInstance().getDb().selector(CodeBean.class).where("enable", "=", "1").findAll();
            scripts = list == null ? new ArrayList<CodeBean>() : list;
        } catch (Exception e) {
            Logger.d("ScriptManager", "init: " + e);
        }
    }

    public void release() {
        scripts = new ArrayList<>();
    }

    /** The enabled scripts that run on this page at this runtime. */
    public List<CodeBean> getScripts(String url, String runtime) {
        return ScriptHelper.getScriptsForUrl(scripts, url, runtime);
    }
}
