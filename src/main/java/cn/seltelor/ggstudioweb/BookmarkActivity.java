/*
 * Lists saved bookmarks from the shared database, newest first. Tapping a row hands its URL back
 * to the caller and closes the screen. The edit button opens BookmarkEditActivity with the row's
 * id, title and url. The delete button removes the row and reloads the list. Loading runs in
 * onResume, so the list also picks up changes made in the editor once the user comes back.
 */
package cn.seltelor.ggstudioweb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import cn.seltelor.ggstudioweb.bean.BookmarkBean;

/** The bookmarks; a row returns its URL (RESULT_OK, extra "url"), edit and delete act on one. */
public class BookmarkActivity extends BaseActivity {
    /**
     * Binds a bookmark's title and url into item_bookmark. load replaces the whole list rather
     * than single rows.
     */
    private final BaseQuickAdapter<BookmarkBean, BaseViewHolder> adapter = new BaseQuickAdapter<BookmarkBean, BaseViewHolder>(R.layout.item_bookmark) {
        @Override
        protected void convert(@NonNull BaseViewHolder holder, BookmarkBean item) {
            holder.setText(R.id.title, item.title).setText(R.id.url, item.url);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.bookmark);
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
        // Only these two child ids reach the child-click listener, so the else branch below always
        // means btn_del.
        adapter.addChildClickViewIds(R.id.btn_edit, R.id.btn_del);
        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> a, @NonNull View view, int position) {
                BookmarkBean bookmark = adapter.getItem(position);
                if (view.getId() == R.id.btn_edit) {
                    startActivity(new Intent(BookmarkActivity.this, BookmarkEditActivity.class)
                            .putExtra("id", bookmark.id).putExtra("title", bookmark.title).putExtra("url", bookmark.url));
                } else {
                    try {
                        // A failed delete only shows the exception's class name. The reload runs
                        // either way, so the list matches what the database holds.
                        MainApplication.getInstance().getDb().delete(bookmark);
                    } catch (Exception e) {
                        showToast("Exception: " + e.getClass().getSimpleName());
                    }
                    load();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        List<BookmarkBean> list = null;
        try {
            // orderBy with true sorts by time descending, so the newest bookmark comes first.
            list = MainApplication.getInstance().getDb().selector(BookmarkBean.class).orderBy("time", true).findAll();
        } catch (Exception e) {
            showToast("Exception: " + e.getClass().getSimpleName());
        }
        // A failed query leaves list null, and an empty list is set instead, so the adapter never
        // receives null.
        adapter.setList(list == null ? new ArrayList<BookmarkBean>() : list);
    }
}
