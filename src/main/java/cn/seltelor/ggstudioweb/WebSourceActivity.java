/*
 * Downloads a page's raw HTML on a worker thread and shows it as spannable text. The user can then
 * step forward or back through occurrences of a typed word, or copy the whole text. The fetched
 * text is posted back with runOnUiThread. find() does nothing until that text is set, because it
 * needs the Spannable buffer to place a selection. The match field carries the last hit from one
 * next or previous tap to the following one.
 */
package cn.seltelor.ggstudioweb;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.core.api.ApiClient;

/** The HTML source of a page (extras "title", "url"), fetched over HTTP, with find and copy. */
public class WebSourceActivity extends BaseActivity {
    private TextView sourceView;
    private EditText searchInput;
    /** Where the selected occurrence starts, -1 before the first search. */
    private int match = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_source);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? getString(R.string.source_code) : title);
        sourceView = findViewById(R.id.code);
        searchInput = findViewById(R.id.searchEt);
        findViewById(R.id.searchNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                find(true);
            }
        });
        findViewById(R.id.searchPre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                find(false);
            }
        });
        findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("source", sourceView.getText()));
                showToast(R.string.copy_succ);
            }
        });

        final String url = getIntent().getStringExtra("url");
        // The loading indicator is hidden in the finally block, so it goes away whether the
        // request returns or throws.
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String html = ApiClient.request(url, null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // BufferType.SPANNABLE makes getText() return a Spannable, which
                            // find() checks for before it selects.
                            sourceView.setText(html, TextView.BufferType.SPANNABLE);
                        }
                    });
                } catch (Exception e) {
                    showToast("Exception: " + e.getClass().getSimpleName());
                } finally {
                    hideLoading();
                }
            }
        }).start();
    }

    /** Selects the next (or previous) occurrence of the search text, going round at the ends. */
    private void find(boolean next) {
        String text = sourceView.getText().toString();
        String word = searchInput.getText().toString();
        if (word.isEmpty() || !(sourceView.getText() instanceof Spannable)) {
            return;
        }
        // A forward search starts one past the last hit, and a backward search ends one before it.
        // When match is 0 or -1 there is nothing earlier, so the result is -1. Example: with hits
        // at 10 and 40 and match at 40, previous searches up to 39 and finds 10.
        int found = next ? text.indexOf(word, match + 1) : (match > 0 ? text.lastIndexOf(word, match - 1) : -1);
        if (found < 0) {
            // With no hit in that direction the search wraps: forward restarts from the beginning,
            // and backward takes the last occurrence in the text.
            found = next ? text.indexOf(word) : text.lastIndexOf(word);
        }
        if (found < 0) {
            return;
        }
        match = found;
        Selection.setSelection((Spannable) sourceView.getText(), found, found + word.length());
        if (sourceView.getLayout() != null) {
            // Scrolls so that the line holding the hit is at the top. This is skipped while the
            // view has no layout yet.
            sourceView.scrollTo(0, sourceView.getLayout().getLineTop(sourceView.getLayout().getLineForOffset(found)));
        }
    }
}
