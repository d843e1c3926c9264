/*
 * Shows the text saved under the html preference as plain source in a TextView. The preference is
 * read on a new thread, and both the text and the loading indicator are handed back to the UI
 * thread, since views may only be touched there.
 */
package cn.seltelor.ggstudioweb.activitys;

import lib.common.ui.base.BaseActivity;
import lib.common.utils.SharedPrefs;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.seltelor.ggstudioweb.R;

@Deprecated
public class SourceCodeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source_code);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);//左上角的返回按钮

        // Final so the inner Runnable can use it.
        final TextView sourceView = findViewById(R.id.source_code);

        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String html = SharedPrefs.getString(getApplicationContext(), "html", "");
                    // An empty or missing value leaves the TextView unchanged.
                    if (!TextUtils.isEmpty(html)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sourceView.setText(html);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });
                }
            }
        }).start();

    }
}
