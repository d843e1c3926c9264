/*
 * Lists visited pages from the shared database, newest first, each with a formatted time. Tapping
 * a row returns its URL to the caller. The delete menu offers time ranges from
 * R.array.history_del_item. After a confirmation, the chosen range becomes a start time,
 * UrlUtils.clearHistory removes that history, and the list reloads. Unlike BookmarkActivity,
 * loading happens once in onCreate and again after a delete, not in onResume.
 */
package cn.seltelor.ggstudioweb;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import cn.seltelor.ggstudioweb.bean.HistoryBean;
import web.UrlUtils;

/** Visited pages, newest first; a row returns its URL (RESULT_OK, extra "url"). */
public class HistoryActivity extends BaseActivity {
    /** How far back each choice of R.array.history_del_item deletes, in hours (0 = everything). */
    private static final int[] DELETE_HOURS = {1, 24, 0};
    /**
     * Each row shows title, url and the stored epoch-millisecond time formatted as yyyy-MM-dd
     * HH:mm.
     */
    private final BaseQuickAdapter<HistoryBean, BaseViewHolder> adapter = new BaseQuickAdapter<HistoryBean, BaseViewHolder>(R.layout.item_history) {
        @Override
        protected void convert(@NonNull BaseViewHolder holder, HistoryBean item) {
            holder.setText(R.id.title, item.title).setText(R.id.url, item.url)
                    .setText(R.id.time, DateFormat.format("yyyy-MM-dd HH:mm", item.time));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_history);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> a, @NonNull View view, int position) {
                setResult(RESULT_OK, new Intent().putExtra("url", adapter.getItem(position).url));
                finish();
            }
        });
        load();
    }

    private void load() {
        List<HistoryBean> list = null;
        try {
            // Sorted descending by time, so the latest visit is the first row.
            list = MainApplication.getInstance().getDb().selector(HistoryBean.class).orderBy("time", true).findAll();
        } catch (Exception e) {
            showToast("Exception: " + e.getClass().getSimpleName());
        }
        adapter.setList(list == null ? new ArrayList<HistoryBean>() : list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including Up, goes to BaseActivity, which finishes the screen on Up.
        if (item.getItemId() != R.id.action_del) {
            return super.onOptionsItemSelected(item);
        }
        new AlertDialog.Builder(this).setTitle(R.string.delete)
                .setItems(R.array.history_del_item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // -1 makes the confirmation title-only, and the null negative listener
                        // lets Cancel just close it.
                        showConfirmDialog(R.string.tip_history_del, -1, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int button) {
                                // which is the index of the range picked in the first list, and
                                // the array must keep exactly as many entries as DELETE_HOURS. For
                                // example, index 1 gives 24 hours, so from = now − 86,400,000 ms.
                                // Index 2 gives 0, so from is 0, the epoch, and the whole history
                                // goes. The L suffix keeps the product in long arithmetic.
                                long from = DELETE_HOURS[which] == 0 ? 0 : System.currentTimeMillis() - DELETE_HOURS[which] * 3600000L;
                                UrlUtils.clearHistory(from, false);
                                showToast(R.string.clear_succ);
                                // Reloads so the removed rows disappear at once.
                                load();
                            }
                        }, null);
                    }
                }).show();
        return true;
    }
}
