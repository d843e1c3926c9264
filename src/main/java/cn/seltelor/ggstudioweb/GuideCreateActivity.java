/*
 * A form for a new script's header fields: name, URL match rules, required library and runtime.
 * The last two are filled from ChoiceDialog pickers bound by chooser. On Next, name and match must
 * be non-empty. A ScriptEntity is then built from the four fields and passed as the "code" extra
 * to CodeEditorActivity. This screen finishes afterwards, so Back from the editor skips the form.
 */
package cn.seltelor.ggstudioweb;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.core.model.ScriptEntity;
import cn.seltelor.ggstudioweb.activitys.v2.CodeEditorActivity;
import dialogs.ChoiceDialog;

/** Creates a script from a form of its header fields, then hands it to the editor. */
public class GuideCreateActivity extends BaseActivity {
    private EditText nameInput, matchInput, requireInput, runtimeInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_create);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The caller may set the toolbar title; without one, the layout's default title stays.
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }

        nameInput = findViewById(R.id.name);
        matchInput = findViewById(R.id.match);
        requireInput = findViewById(R.id.require);
        runtimeInput = findViewById(R.id.runtime);
        // The require picker shows labels from jquery_select but writes the matching entry of
        // jquery_select_value. The runtime picker uses the same array for both, so its label is
        // also its value.
        chooser(R.id.require_selector, R.string.script_require, R.array.jquery_select, R.array.jquery_select_value, requireInput);
        chooser(R.id.runtime_selector, R.string.script_runtime, R.array.runtime_select, R.array.runtime_select, runtimeInput);

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(nameInput.getText())) {
                    showToast(R.string.tip_script_name_input);
                    return;
                }
                if (TextUtils.isEmpty(matchInput.getText())) {
                    showToast(R.string.tip_url_matching_rules_input);
                    return;
                }
                ScriptEntity script = new ScriptEntity();
                script.name = nameInput.getText().toString();
                script.match = matchInput.getText().toString();
                // require and runtime may be empty strings when nothing was chosen or typed.
                script.require = requireInput.getText().toString();
                script.runtime = runtimeInput.getText().toString();
                Intent intent = new Intent(GuideCreateActivity.this, CodeEditorActivity.class);
                intent.putExtra("title", getString(R.string.action_script_add));
                // The whole entity travels inside the intent, so ScriptEntity must be Serializable
                // or Parcelable for this putExtra to compile.
                intent.putExtra("code", script);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Binds a tap on viewId to a picker with the given title, labels and values, and writes the
     * chosen value's text into input. The listener dismisses the picker itself.
     */
    private void chooser(int viewId, final int title, final int labels, final int values, final EditText input) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChoiceDialog().show(GuideCreateActivity.this, title, labels, values, null, new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onChoice(DialogInterface dialog, String label, String value) {
                        dialog.dismiss();
                        input.setText(value);
                    }
                });
            }
        });
    }
}
