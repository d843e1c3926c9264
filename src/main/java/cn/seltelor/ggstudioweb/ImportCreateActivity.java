/*
 * Installs a UserScript from text the user pastes or types. Paste fills the editor from the
 * clipboard only when the clip contains the ==UserScript== marker. Install checks the same marker,
 * lets ScriptStorage store the text and fill a new ScriptEntity, saves it to the shared database,
 * and returns RESULT_OK.
 */
package cn.seltelor.ggstudioweb;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.core.model.ScriptEntity;
import app.core.ui.util.ScriptStorage;

/** Installs a UserScript text, pasted or typed: its header fills the new script's fields. */
public class ImportCreateActivity extends BaseActivity {
    /**
     * The marker may appear anywhere in the text, and its presence is the only check made before
     * installing.
     */
    private static final String HEADER = "==UserScript==";
    private EditText codeInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_create);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }
        codeInput = findViewById(R.id.code);

        findViewById(R.id.btn_paste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
                // An empty clipboard, a clip with no items and a non-text item all give null,
                // which leads to the failure toast.
                CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
                if (text == null || !text.toString().contains(HEADER)) {
                    showToast(R.string.tip_paste_code_fail);
                    return;
                }
                codeInput.setText(text);
            }
        });

        findViewById(R.id.btn_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = codeInput.getText().toString();
                if (!text.contains(HEADER)) {
                    showToast(R.string.tip_install);
                    return;
                }
                try {
                    ScriptEntity script = new ScriptEntity();
                    ScriptStorage.saveScript(ImportCreateActivity.this, script, text);
                    // script.code is read only after saveScript has run, so this call sees
                    // whatever saveScript stored there.
                    ScriptStorage.applyCode(script, script.code);
                    // saveOrUpdate inserts a new row, or replaces the one that has the same id.
                    MainApplication.getInstance().getDb().saveOrUpdate(script);
                    showToast(R.string.tip_install_succ);
                    // RESULT_OK tells the caller a script was installed. On any exception the
                    // screen stays open with the text still in place.
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    showToast("Exception: " + e.getClass().getSimpleName());
                }
            }
        });
    }
}
