/*
 * A form that saves one bookmark in the shared database. Without an "id" extra the id is 0 and a
 * new bookmark is inserted; with one, that row is updated. Both title and url must be non-empty.
 * The save time is refreshed on every save, which moves an edited bookmark to the top of the
 * newest-first list.
 */
package cn.seltelor.ggstudioweb;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.seltelor.ggstudioweb.bean.BookmarkBean;

/** Adds a bookmark (extras "title", "url"), or edits the one of extra "id". */
public class BookmarkEditActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.bookmark_eidt);
        final EditText titleInput = findViewById(R.id.title);
        final EditText urlInput = findViewById(R.id.url);
        // Missing extras give null, which leaves the fields empty for a new bookmark.
        titleInput.setText(getIntent().getStringExtra("title"));
        urlInput.setText(getIntent().getStringExtra("url"));

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(titleInput.getText())) {
                    showToast(R.string.bookmark_title_tip);
                    return;
                }
                if (TextUtils.isEmpty(urlInput.getText())) {
                    showToast(R.string.bookmark_url_tip);
                    return;
                }
                BookmarkBean bookmark = new BookmarkBean();
                // 0 is the default when no id was passed, and that value is what chooses save over
                // update below.
                bookmark.id = getIntent().getIntExtra("id", 0);
                bookmark.title = titleInput.getText().toString();
                bookmark.url = urlInput.getText().toString();
                bookmark.time = System.currentTimeMillis();
                try {
                    if (bookmark.id == 0) {
                        MainApplication.getInstance().getDb().save(bookmark);
                    } else {
                        MainApplication.getInstance().getDb().update(bookmark);
                    }
                    showToast(R.string.save_succ);
                    // The screen closes only after a successful write. On failure it stays open
                    // with the input intact.
                    finish();
                } catch (Exception e) {
                    showToast("Exception: " + e.getClass().getSimpleName());
                }
            }
        });
    }
}
