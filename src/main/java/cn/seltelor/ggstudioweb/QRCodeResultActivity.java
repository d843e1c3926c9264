/*
 * Shows the text passed in the "result" extra under a titled action bar with an up button, and
 * copies that same text to the clipboard as plain text when the copy button is tapped.
 */
package cn.seltelor.ggstudioweb;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** A scanned text that is not a URL (extra "result"), with a copy button. */
public class QRCodeResultActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_result);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_result);
        // Final so that the anonymous click listener copies exactly the string the TextView
        // displays.
        final String result = getIntent().getStringExtra("result");
        ((TextView) findViewById(R.id.result)).setText(result);
        findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("result", result));
                showToast(R.string.copy_succ);
            }
        });
    }
}
