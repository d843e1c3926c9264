/*
 * Shows a screenshot loaded from a file path, runs OCR on it in a background thread, and lists the
 * recognised lines, each copyable alone or all together. The spinner from BaseActivity is shown
 * before the thread starts and hidden in its finally block, so it goes away on both success and
 * failure. The list update is posted back to the UI thread.
 */
package cn.seltelor.ggstudioweb;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.io.File;
import java.util.List;

import ocr.OcrEngine;

/** Recognises the text of a screenshot (extra "bitmap" = its file path) and lists its lines for copying. */
public class OcrToolActivity extends BaseActivity {
    private final BaseQuickAdapter<String, BaseViewHolder> adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_ocr_result) {
        @Override
        protected void convert(@NonNull BaseViewHolder holder, String line) {
            holder.setText(R.id.content, line);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_tool);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ocr_tool);
        // The same path feeds both the preview image and the OCR engine.
        final String path = getIntent().getStringExtra("bitmap");
        ((ImageView) findViewById(R.id.imageView)).setImageBitmap(BitmapFactory.decodeFile(path));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.addChildClickViewIds(R.id.btn_copy);
        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> a, @NonNull View view, int position) {
                // Copies only the tapped line.
                copy(adapter.getItem(position));
            }
        });
        findViewById(R.id.btn_copy_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins every line with newlines, so ["a", "b"] becomes "a\nb". An empty list
                // copies an empty string.
                copy(TextUtils.join("\n", adapter.getData()));
            }
        });

        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Recognition runs off the UI thread, and the result reaches the adapter only
                    // on the UI thread.
                    final List<String> lines = OcrEngine.recognize(new File(path));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setList(lines);
                        }
                    });
                } catch (Exception e) {
                    // showToast and hideLoading post to the UI thread themselves, so they can be
                    // called from this worker thread.
                    showToast("Exception: " + e.getClass().getSimpleName());
                } finally {
                    hideLoading();
                }
            }
        }).start();
    }

    private void copy(String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
        showToast(R.string.copy_succ);
    }
}
