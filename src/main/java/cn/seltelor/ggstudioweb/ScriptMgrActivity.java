/*
 * Shows the installed scripts in a pull-to-refresh list and offers the ways to add a new script.
 * Every refresh calls loadScripts. A refresh comes from a pull, from the automatic start in
 * onCreate, or from a successful result with request code 200. loadScripts hands the handler to
 * MainApplication and keeps the returned Future. The handler then runs on the main thread and
 * either refills scripts and gives it to the adapter, or ends the refresh as failed and shows the
 * error text. The isHide extra is read once in onCreate and decides the up arrow, the floating
 * button's visibility and which menu resource is inflated.
 */
package cn.seltelor.ggstudioweb;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltelor.ggstudioweb.activitys.v2.CodeEditorActivity;
import cn.seltelor.ggstudioweb.bean.CodeBean;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import adapters.ScriptListAdapter;

import razerdp.util.animation.AnimationHelper;
import razerdp.util.animation.TranslationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import ads.DayNightUtils;
import ads.LanguageUtils;
import ads.ToastUtils;

import razerdp.basepopup.QuickPopupBuilder;
import razerdp.basepopup.QuickPopupConfig;

public class ScriptMgrActivity extends BaseActivity {

    public static final String TAG = "ScriptMgrActivity";

    /**
     * Set from the intent's "isHide" extra in onCreate and read again by onCreateOptionsMenu, so
     * it must hold its final value before the menu is built; a missing extra counts as false.
     */
    public boolean isHide = false;

    public View fab;

    public SmartRefreshLayout refreshLayout;

    public RecyclerView recyclerView;
    public ScriptListAdapter adapter;

    /**
     * One list instance for the activity's whole life: the handler clears and refills it in place
     * instead of replacing it, so the reference given to ScriptListAdapter.bindListeners in
     * onCreate always holds the current data.
     */
    public List<CodeBean> scripts = new ArrayList<>();

    /**
     * Holds only the most recent load; each refresh overwrites it, and onDestroy cancels whatever
     * it points to if it has not finished.
     */
    public Future loadTask;

    /**
     * Created while the activity is being constructed on the main thread, so its callback runs
     * there. Code 200 carries the loaded list in obj, and code 500 carries an optional error whose
     * text is toasted. Other codes are ignored. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 200) {
                // The refresh is ended as a success before obj is checked, so the spinner stops
                // even when obj is null and the shown list stays unchanged.
                refreshLayout.finishRefresh(true);
                if (msg.obj != null) {
                    List<CodeBean> data = (List<CodeBean>) msg.obj;
                    // Clearing before addAll makes the list an exact copy of the result: if 5
                    // scripts were shown and the load returns 3, exactly 3 remain.
                    scripts.clear();
                    scripts.addAll(data);
                    adapter.setData(scripts);
                }

            } else if (msg.what == 500) {
                // A failed load only stops the spinner as failed; the list from the last
                // successful load stays on screen.
                refreshLayout.finishRefresh(false);

                if (msg.obj != null) {
                    ToastUtils.show(ScriptMgrActivity.this, msg.obj.toString());
                }
            }
            return false;
        }
        });

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 200 with RESULT_OK reloads; the null check covers a result delivered
        // while refreshLayout is still unassigned.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            if (refreshLayout != null) {
                refreshLayout.autoRefresh();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies day or night styling through DayNightUtils on every configuration change,
        // choosing by the mode it reports for the application context.
        if (DayNightUtils.isNightMode(getApplicationContext())) {
            DayNightUtils.applyNight(getApplicationContext());
        } else {
            DayNightUtils.applyDay(getApplicationContext());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_mgr);

        // The getSupportActionBar calls here assume the activity's theme provides an action bar;
        // without one they throw NullPointerException.
        getSupportActionBar().setTitle(R.string.script_installed);

        isHide = getIntent().getBooleanExtra("isHide", false);
        if (isHide) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fab = findViewById(R.id.fab);
        if (isHide) {
            // The button still gets its click listener below, but while GONE it cannot be clicked.
            fab.setVisibility(View.GONE);
        }
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Draws a divider line between rows of the vertical list.
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                        DividerItemDecoration.VERTICAL));

        adapter = new ScriptListAdapter();
        recyclerView.setAdapter(adapter);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScriptMgrActivity.this, BrowserActivity.class);
                startActivity(intent);
            }
        });
        // bindListeners receives the adapter together with the same scripts instance that the
        // handler keeps refilling.
        ScriptListAdapter.bindListeners(this, adapter, scripts);

        // Both a user pull and autoRefresh reach loadScripts here; the refresh ends only when the
        // handler calls finishRefresh.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadScripts();
            }
        });

        // autoRefresh starts the animation and fires the listener set just above, so the first
        // load happens without a pull; it must come after that listener is registered.
        refreshLayout.autoRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // isHide picks between two menu resources; onOptionsItemSelected handles home, action_add
        // and action_settings, whichever of them is present.
        if (isHide) {
            inflater.inflate(R.menu.menu_add, menu);
        } else {
            inflater.inflate(R.menu.menu_add_settings, menu);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the last load only while it is still running; a finished task, or no task at
        // all, is left alone.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The home arrow is enabled only when isHide is set, and it simply closes this screen.
            finish();
        } else if (itemId == R.id.action_add) {
            // action_add opens a popup anchored at the bottom that slides in from and out to the
            // bottom edge. Each of its four buttons starts one screen, and the true passed with
            // each click closes the popup after that click.
            QuickPopupBuilder.with(this)
                    .contentView(R.layout.popup_script_add)
                    .config(new QuickPopupConfig().gravity(Gravity.BOTTOM)
                            .withShowAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.FROM_BOTTOM).toShow())
                            .withDismissAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss())
                            .withClick(R.id.create_script, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 创建脚本
                                    Intent intent = new Intent(ScriptMgrActivity.this, CodeEditorActivity.class);
                                    intent.putExtra("title", "创建脚本");
                                    // The editor gets a fresh CodeBean under the "code" extra as
                                    // its starting point for a new script.
                                    intent.putExtra("code", new CodeBean());
                                    startActivity(intent);
                                }
                            }, true)
                            .withClick(R.id.guide_create_script, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 通过引导创建
                                    Intent intent = new Intent(ScriptMgrActivity.this, GuideCreateActivity.class);
                                    intent.putExtra("title", "通过引导创建");
                                    startActivity(intent);
                                }
                            }, true)
                            .withClick(R.id.import_create_script, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 导入脚本
                                    Intent intent = new Intent(ScriptMgrActivity.this, ImportCreateActivity.class);
                                    intent.putExtra("title", "导入脚本");
                                    startActivity(intent);
                                }
                            }, true)
                            .withClick(R.id.script_lib, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 脚本库
                                    Intent intent = new Intent(ScriptMgrActivity.this, WebActivity.class);
                                    intent.putExtra("title", getString(R.string.script_lib));
                                    // The script library page opens in WebActivity, with the
                                    // current app language appended as the lang query value.
                                    intent.putExtra("url", "https://www.appvendor.example/ggstudioweb/v2/repository.php?lang=" + LanguageUtils.getLanguage());
                                    startActivity(intent);
                                }
                            }, true))
                    .show();
        } else if (itemId == R.id.action_settings) {
            // Shown only in the menu inflated when isHide is false.
            startActivity(new Intent(this, SettingsActivity.class));
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public final void loadScripts() {
        // The Future is kept so onDestroy can cancel a load still in progress; the handler passed
        // in is how the result reaches this screen.
        loadTask = MainApplication.getInstance().loadScripts(handler);
    }
}
