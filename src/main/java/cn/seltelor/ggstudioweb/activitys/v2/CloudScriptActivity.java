/*
 * Lists cloud scripts in a pull-to-refresh list and lets the user delete one on the server or
 * download it into the local database. Every network call goes through ApiClient with one of three
 * Handlers. Each Handler receives either what 200 with a parsed response or what 500 with an error
 * object, and updates the UI on the thread that built the activity. Calling autoRefresh on the
 * RefreshLayout is the one way the list reloads: it fires onRefresh, which calls fetchScriptList,
 * whose reply lands in listHandler. A successful delete and a qualifying activity result both
 * reload through autoRefresh.
 */
package cn.seltelor.ggstudioweb.activitys.v2;

import app.core.api.ApiClient;
import app.core.model.ScriptEntity;
import app.core.model.CloudScript;
import app.core.model.ScriptDetailResponse;
import app.core.model.ScriptListResponse;
import app.core.model.SimpleResponse;
import app.core.ui.base.BaseActivity;
import app.core.ui.adapter.ScriptAdapter;
import app.core.ui.util.LoginRequest;
import app.core.ui.util.ScriptStorage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltelor.ggstudioweb.MainApplication;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import cn.seltelor.ggstudioweb.R;

import java.util.ArrayList;
import java.util.List;

public class CloudScriptActivity extends BaseActivity {

    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ScriptAdapter adapter;
    /**
     * Holds the same rows the adapter shows, refilled on each successful load, so a tapped adapter
     * position indexes straight into it.
     */
    private List<CloudScript> scripts;

    /**
     * Handles the deleteScript reply. It always dismisses the loading indicator the Delete button
     * showed, toasts the server message, and reloads the list only when the response code is 200.
     * Any other code is passed to LoginRequest.handleFailure.
     */
    private Handler deleteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            dismissLoading();
            switch (msg.what) {
                case 200: {
                    if (msg.obj != null) {
                        SimpleResponse response = (SimpleResponse) msg.obj;
                        showToast(response.message);
                        if (response.code == 200) {
                            refreshLayout.autoRefresh();
                        } else {
                            LoginRequest.handleFailure(CloudScriptActivity.this, response);
                        }
                    }
                    break;
                }
                // A 500 message carries an error object, and only its text is shown; the list is
                // left unchanged.
                case 500: {
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    }
                    break;
                }
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing on
            // a plain Handler.
            return false;
        }
    });

    /**
     * Handles the downloadScript reply. On code 200 with a script present, it turns the server
     * copy into a ScriptEntity and stores it locally. The server's toast is shown before the save,
     * so a failed save is only logged.
     */
    private Handler downloadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            dismissLoading();
            switch (msg.what) {
                case 200: {
                    if (msg.obj != null) {
                        ScriptDetailResponse response = (ScriptDetailResponse) msg.obj;
                        showToast(response.message);
                        if (response.code == 200) {
                            if (response.script != null) {
                                try {
                                    ScriptEntity entity = new ScriptEntity();
                                    entity.id = response.script.id;
                                    entity.code = response.script.code;
                                    // The update time is the current epoch milliseconds written as
                                    // a decimal string.
                                    entity.updatetime = "" + System.currentTimeMillis();
                                    ScriptStorage.applyCode(entity, response.script.code);
                                    // Persists through the application-wide database; an exception
                                    // here or in applyCode is caught below and only printed.
                                    MainApplication.getInstance().getDb().saveOrUpdate(entity);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        } else {
                            LoginRequest.handleFailure(CloudScriptActivity.this, response);
                        }
                    }
                    break;
                }
                case 500: {
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    }
                    break;
                }
            }
            return false;
        }
    });

    /**
     * Handles the list reply. The refresh spinner stops as a success whenever a response object
     * arrives, even if its code is not 200, and stops as a failure only on what 500.
     */
    public Handler listHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 200: {
                    refreshLayout.finishRefresh(true);
                    if (msg.obj != null) {
                        ScriptListResponse response = (ScriptListResponse) msg.obj;
                        if (response.code == 200) {
                            List<CloudScript> list = response.scripts;
                            // Clearing and refilling keeps the same list instance that the item
                            // click listener reads from.
                            scripts.clear();
                            scripts.addAll(list);
                            adapter.setList(scripts);
                        } else {
                            showToast(response.message);
                            LoginRequest.handleFailure(CloudScriptActivity.this, response);
                        }
                    }
                    break;
                }
                case 500: {
                    refreshLayout.finishRefresh(false);
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    }
                    break;
                }
            }
            return false;
        }
    });

    private void fetchScriptList() {
        // When no one is logged in, the request is still made, with an empty token.
        String token = MainApplication.getInstance().isLoggedIn() ? MainApplication.getInstance().getLoginUser().token : "";
        ApiClient.requestScriptList(listHandler, token);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 200 with RESULT_OK reloads the list; cancelled or other results leave
        // it as is.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_script_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //init back arrow button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Every reload path ends here, including the autoRefresh calls in the handlers and in
        // onActivityResult.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                CloudScriptActivity.this.fetchScriptList();
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        scripts = new ArrayList<>();
        adapter = new ScriptAdapter();
        recyclerView.setAdapter(adapter);
        // Runs after scripts and adapter exist, because listHandler writes to both when the reply
        // arrives.
        refreshLayout.autoRefresh();

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The script is captured as final so each dialog button acts on the row that was
                // tapped.
                final CloudScript cloudScript = scripts.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(CloudScriptActivity.this);
                builder.setTitle(R.string.tip_opt_cloud_script);
                // The positive slot holds Cancel, the negative slot Delete and the neutral slot
                // Download.
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoading();
                        // Reads the token straight from the login user, with no isLoggedIn check
                        // like the one fetchScriptList makes.
                        String token = MainApplication.getInstance().getLoginUser().token;
                        ApiClient.deleteScript(deleteHandler, token, cloudScript.id);
                        // Closes the dialog right away; the outcome arrives later in
                        // deleteHandler.
                        dialog.cancel();
                    }
                });

                builder.setNeutralButton(R.string.cloud_script_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoading();
                        String token = MainApplication.getInstance().getLoginUser().token;
                        // The result is handled in downloadHandler, which also dismisses the
                        // loading indicator shown just above.
                        ApiClient.downloadScript(downloadHandler, token, cloudScript.id);
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });
    }
}
