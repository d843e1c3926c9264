/*
 * Lists the scripts stored in the app database in a pull-to-refresh list, and lets the user
 * enable, edit, delete or add them. Loading runs on a background thread that posts its result to
 * the handler, which refills the scripts list. Every click listener indexes that list by adapter
 * position, so it must keep the adapter's order. The editor opens with request code 200, and a
 * RESULT_OK return from it triggers another refresh.
 */
package cn.seltelor.ggstudioweb.activitys.v2;

import app.core.model.ScriptEntity;
import app.core.ui.adapter.ScriptAdapter;
import app.core.ui.base.BaseActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.R;

import java.util.ArrayList;
import java.util.List;

public class CodeListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    private ScriptAdapter adapter;

    /**
     * Shared by the click listeners and the handler; positions reported by the adapter are used
     * directly as indexes into this list.
     */
    private List<ScriptEntity> scripts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.refreshLayout);

        // Registered before autoRefresh below, so the first automatic refresh reaches loadScripts
        // and fills the list.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadScripts();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        scripts = new ArrayList<>();
        adapter = new ScriptAdapter();
        recyclerView.setAdapter(adapter);

        // Starts the first load through the refresh listener so that the indicator shows, and the
        // handler later closes it.
        refreshLayout.autoRefresh();

        // Only views registered with this id produce child-click events, so the listener below
        // fires for the enable switch and not for other views in a row.
        adapter.addChildClickViewIds(R.id.enable);

        // Toggling the switch enables or disables the script
        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {

                // The switch has already flipped when the click is reported, so isChecked is the
                // new state. It is stored as "1" or "0" and saved at once, and any failure, such
                // as a stale position, is only printed.
                try {
                    ScriptEntity script = scripts.get(position);
                    Switch mSwitch = (Switch) view;
                    script.enable = mSwitch.isChecked() ? "1" : "0";
                    MainApplication.getInstance().getDb().saveOrUpdate(script);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, final int position) {
                Intent intent = new Intent(CodeListActivity.this, CodeEditorActivity.class);
                ScriptEntity script = scripts.get(position);
                intent.putExtra("title", getString(R.string.action_script_edit));
                intent.putExtra("code", script);
                startActivityForResult(intent, 200);
            }
        });

        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, final int position) {

                // The position is captured at long-press time and read only when OK is pressed.
                // The row is deleted from the database, then removed from the in-memory list, and
                // the list is given to the adapter again. Cancel does nothing, and returning true
                // consumes the long press.
                showConfirmDialog(R.string.delete_script_tip, -1, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            ScriptEntity script = scripts.get(position);
                            MainApplication.getInstance().getDb().delete(script);
                            scripts.remove(script);
                            baseQuickAdapter.setList(scripts);
                            baseQuickAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, null);

                return true;
            }
        });
    }

    /**
     * The query over all ScriptEntity rows, ordered by updatetime, runs on a new thread so
     * database work stays off the UI thread. The result goes to the handler as message 200; an
     * exception goes as message 500 with its simple class name.
     */
    private void loadScripts() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    List<ScriptEntity> scriptList = MainApplication.getInstance().getDb()
                            .selector(ScriptEntity.class)
                            .orderBy("updatetime", true).findAll();
                    handler.obtainMessage(200, scriptList).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(500, "Exception: " + e.getClass().getSimpleName()).sendToTarget();
                }

            }
        }).start();
    }

    // 200 carries the loaded scripts, 500 an error message
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {

            // The handler is created while the activity is being constructed, on its main thread,
            // so this code runs there and may touch views. A null result leaves the current list
            // untouched.
            if (msg.what == 200) {
                refreshLayout.finishRefresh(true);
                if (msg.obj != null) {
                    List<ScriptEntity> loaded = (List<ScriptEntity>) msg.obj;
                    scripts.clear();
                    scripts.addAll(loaded);
                    adapter.setList(scripts);
                }
            } else if (msg.what == 500) {
                // A failed load closes the indicator as failed and shows the posted text, which is
                // "Exception: " followed by the exception's class name.
                refreshLayout.finishRefresh(false);
                if (msg.obj != null) {
                    showMessage(msg.obj.toString());
                }
            }

            // Returning false also lets Handler run its own handleMessage, which this plain
            // Handler does not override.
            return false;
        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an editor result marked RESULT_OK reloads the list; a cancelled edit keeps the
        // current rows.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                refreshLayout.autoRefresh();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_script_add, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_script_add:
                Intent intent = new Intent(CodeListActivity.this, CodeEditorActivity.class);
                // A new, unsaved entity with an empty match goes to the editor under the same
                // extra and request code as an edit, so saving it also reloads this list.
                ScriptEntity script = new ScriptEntity();
                script.match = "";
                intent.putExtra("title", getString(R.string.action_script_add));
                intent.putExtra("code", script);
                startActivityForResult(intent, 200);
                break;

            case R.id.action_cloud_script:
                if (!MainApplication.getInstance().isLoggedIn()) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, CloudScriptActivity.class));
                }
                break;

            default:
                break;
        }

        // Returns true for every item, unknown ones included.
        return true;
    }
}
