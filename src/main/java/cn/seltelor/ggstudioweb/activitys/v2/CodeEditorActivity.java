/*
 * Keeps the header fields and the page body in step and turns them into a saved script, an upload
 * or a shared text. A save is started by running the page's saveCodeClick. ScriptJsBridge.saveCode
 * copies the four fields into script, writes it with ScriptStorage, clears modified, and closes
 * the screen if finishAfterSave is set. The modified flag collects edits from both the text fields
 * and the page, and saved decides whether leaving reports RESULT_OK. Upload and share both build a
 * userscript text through buildScriptContent.
 */
package cn.seltelor.ggstudioweb.activitys.v2;

import app.core.api.ApiClient;
import app.core.model.ScriptEntity;
import app.core.model.SimpleResponse;
import app.core.ui.base.BaseActivity;
import app.core.ui.util.LoginRequest;
import app.core.ui.util.ScriptStorage;
import app.core.widget.ChoiceDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.R;

import java.nio.charset.StandardCharsets;

/**
 * Edits one ScriptEntity passed as the "code" extra. The header fields live in EditTexts, and the
 * body lives in a WebView page that talks back through the "seltelor" bridge.
 */
public class CodeEditorActivity extends BaseActivity {

    /**
     * Its code field holds the body as Base64, since buildScriptContent decodes it before use.
     */
    private ScriptEntity script;
    /**
     * Optional toolbar title from the "title" extra; when it is empty, the layout's own title
     * stays.
     */
    private String title;
    private WebView webView;
    private EditText nameInput;
    private EditText matchInput;
    private EditText requireInput;
    private View requireSelector;
    private EditText runtimeInput;
    private View runtimeSelector;

    /**
     * Marks the editor dirty on any keystroke in the four header fields.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            modified = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Set only by "save and exit" and cleared by the Save menu item, so saveCode closes the screen
     * only on the exit path.
     */
    private boolean finishAfterSave = false;
    /**
     * Set as soon as Save is tapped, before the page answers. From then on, leaving returns
     * RESULT_OK even if later edits are discarded.
     */
    private boolean saved = false;

    private Handler uploadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            dismissLoading();
            switch (msg.what) {
                case 200: {
                    if (msg.obj != null) {
                        SimpleResponse response = (SimpleResponse) msg.obj;
                        showToast(response.message);
                        // Every response is passed to handleFailure, whatever its code, right
                        // after its message is toasted.
                        LoginRequest.handleFailure(CodeEditorActivity.this, response);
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
     * True once the fields or the page report a change; it decides whether exitEditor asks before
     * leaving.
     */
    private boolean modified = false;

    public class ScriptJsBridge {

        @JavascriptInterface
        public void saveCode(String content) {
            try {
                dismissLoading();
                script.name = nameInput.getText().toString();
                script.match = matchInput.getText().toString();
                script.require = requireInput.getText().toString();
                script.runtime = runtimeInput.getText().toString();
                ScriptStorage.saveScript(CodeEditorActivity.this, script, content);
                // Cleared only after storage returns, so a failed save leaves the editor marked as
                // changed.
                modified = false;
                if (finishAfterSave) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                toast("Exception: " + exception.getClass().getSimpleName());
            }
        }

        @JavascriptInterface
        public void onChanged() {
            // Lets edits made inside the page count toward the unsaved-changes prompt, just as the
            // TextWatcher does for the fields.
            modified = true;
        }

        @JavascriptInterface
        public void toast(String msg) {
            CodeEditorActivity.this.showToast(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_editor);

        // Reads the script from the "code" extra.
        script = (ScriptEntity) getIntent().getSerializableExtra("code");
        Toolbar toolbar = findViewById(R.id.toolbar);
        title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        }
        setSupportActionBar(toolbar);
        //init back arrow button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        webView = findViewById(R.id.webView);
        initWebView(webView);
        // Scripts in the page reach the bridge under the name "seltelor".
        webView.addJavascriptInterface(new ScriptJsBridge(), "seltelor");
        // Makes the page load skip the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        nameInput = findViewById(R.id.name);
        matchInput = findViewById(R.id.match);
        requireInput = findViewById(R.id.require);
        requireSelector = findViewById(R.id.require_selector);
        runtimeInput = findViewById(R.id.runtime);
        runtimeSelector = findViewById(R.id.runtime_selector);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!TextUtils.isEmpty(script.code)) {
                    // Runs only after the page has loaded, since setSaveCode lives in the page. An
                    // empty stored body leaves the editor as the page starts it.
                    webView.loadUrl("javascript:setSaveCode('" + script.code + "');");
                }
            }
        });
        webView.loadUrl("file:///android_asset/cache/code_editor.html");

        // Fills the fields before the watchers are attached, so loading an existing script does
        // not count as an edit.
        setupInputs();

        // Does the same as the Share menu item.
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, buildScriptContent());
                    share.setType("text/plain");//设置分享内容的类型
                    startActivity(Intent.createChooser(share, getResources().getText(R.string.app_name)));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    /**
     * Builds a userscript text: a fresh header from the four fields, followed by the stored body
     * with any old header removed. It uses script.code, not the page's unsaved text. It also
     * copies the field values into script as a side effect, and returns "" if any step throws.
     */
    private String buildScriptContent() {
        String content = "";
        try {
            String code = script.code;
            if (!TextUtils.isEmpty(code)) {
                // Decodes the stored Base64 body as UTF-8; an empty body becomes "".
                code = new String(Base64.decode(code, Base64.NO_WRAP), StandardCharsets.UTF_8);
            } else {
                code = "";
            }
            script.name = nameInput.getText().toString();
            script.match = matchInput.getText().toString();
            script.require = requireInput.getText().toString();
            script.runtime = runtimeInput.getText().toString();

            String newContent = "";
            newContent += "// ==UserScript==\n";
            newContent += "// @name         " + script.name + "\n";
            newContent += "// @download     http://console.example/d/app?id=110\n";
            newContent += "// @require      " + script.require + "\n";
            newContent += "// @match        " + script.match + "\n";
            newContent += "// @runtime      " + script.runtime + "\n";
            newContent += "// ==/UserScript==\n\n";

            // Drops everything through the old header's end marker, which is 15 characters long.
            // For "// ==UserScript==\n...// ==/UserScript==\n\nfoo()", this leaves "\n\nfoo()".
            if (code.contains("==/UserScript==")) {
                code = code.substring(code.indexOf("==/UserScript==") + 15);
            }
            // Strips the leading newlines, so the earlier example becomes "foo()" and sits right
            // after the header's blank line.
            while (code.startsWith("\n")) {
                code = code.substring(1);
            }
            newContent += code;
            content = newContent;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return content;
    }

    /**
     * Both selectors write through setText, so choosing a value fires the watcher and marks the
     * editor as modified.
     */
    private void setupInputs() {
        if (script != null) {
            nameInput.setText(script.name);
            matchInput.setText(script.match);
            requireInput.setText(script.require);
            runtimeInput.setText(script.runtime);
        }

        nameInput.addTextChangedListener(textWatcher);
        matchInput.addTextChangedListener(textWatcher);
        requireInput.addTextChangedListener(textWatcher);
        runtimeInput.addTextChangedListener(textWatcher);

        requireSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog();
                // Shows the jquery_select labels; the chosen entry's value from
                // jquery_select_value arrives as url and goes into the field.
                choiceDialog.show(CodeEditorActivity.this, R.string.script_require, R.array.jquery_select, R.array.jquery_select_value, null, new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onChoice(DialogInterface dialog, String text, String url) {
                        dialog.cancel();
                        try {
                            requireInput.setText(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        runtimeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog();
                // Passes runtime_select as both the label list and the value list, so the choice
                // is written as it appears.
                choiceDialog.show(CodeEditorActivity.this, R.string.script_runtime, R.array.runtime_select, R.array.runtime_select, null, new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onChoice(DialogInterface dialog, String text, String runtime) {
                        dialog.cancel();
                        try {
                            runtimeInput.setText(runtime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Leaves at once when nothing changed. Otherwise it offers "save and exit", which is finished
     * by saveCode, or "exit", which discards the changes.
     */
    private void exitEditor() {
        if (!modified) {
            if (saved) setResult(Activity.RESULT_OK);
            finish();
        } else {
            //内容发生了改变，需要提示保存
            showConfirmDialog(R.string.save_tip_title, -1, R.string.save_and_exit, R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //发送消息通知保存
                    showLoading();
                    // Set before the page is asked to save, so saveCode knows to finish when it is
                    // called.
                    finishAfterSave = true;
                    webView.loadUrl("javascript:saveCodeClick();");
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Discards the unsaved changes but still reports RESULT_OK if an earlier Save
                    // was tapped.
                    if (saved) setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same unsaved-changes check as the toolbar arrow.
        exitEditor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                exitEditor();
                break;
            }
            case R.id.action_uploadToCloud: {
                if (MainApplication.getInstance().isLoggedIn()) {
                    try {
                        String token = MainApplication.getInstance().getLoginUser().token;
                        String id = script.id;
                        // Uploading needs a local id, which a script only has once it has been
                        // saved; unsaved scripts only get a tip.
                        if (TextUtils.isEmpty(id)) {//未保存脚本，需要先保存再执行上传动作。
                            showToast(R.string.tip_save_script);
                            return true;
                        }
                        String name = nameInput.getText().toString();
                        // An empty name is refused before any network call.
                        if (TextUtils.isEmpty(name)) {
                            showToast(R.string.tip_input_name);
                            return true;
                        }

                        String content = buildScriptContent();
                        // The whole userscript text is UTF-8 encoded and then Base64 encoded
                        // without line breaks; for example "ab" becomes "YWI=".
                        String base64Content = Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                        showLoading();
                        // The reply lands in uploadHandler, which dismisses this loading
                        // indicator.
                        ApiClient.uploadScript(uploadHandler, token, id, name, "", "0", base64Content);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    // If no one is logged in, the login screen opens instead of uploading.
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            }
            case R.id.action_save: {
                showLoading();
                finishAfterSave = false;
                saved = true;
                // Loading stays visible until the bridge's saveCode dismisses it.
                webView.loadUrl("javascript:saveCodeClick();");
                break;
            }
            case R.id.action_share: {
                try {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, buildScriptContent());
                    share.setType("text/plain");//设置分享内容的类型
                    startActivity(Intent.createChooser(share, getResources().getText(R.string.app_name)));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            }
        }
        // Every item, known or not, is reported as handled.
        return true;
    }
}
