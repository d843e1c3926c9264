/*
 * Builds the settings screen: account entry, logout, cloud scripts, three preference pickers,
 * share and help links, an update check and the ad-block switch. Each picker row fills its child
 * view tagged "tip" from a stored preference and opens a ChoiceDialog on click. After a choice it
 * writes the selection back to PrefUtils and updates the tip at once. Login state is read from
 * MainApplication at the moment it is needed. onResume shows the account name, while logout clears
 * the user locally and gets the server's reply later through handler. All setup in onCreate shares
 * one try block, so an exception part way through leaves the later rows without listeners.
 */
package cn.seltelor.ggstudioweb;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import cn.seltelor.ggstudioweb.activitys.v2.CloudScriptActivity;
import cn.seltelor.ggstudioweb.activitys.v2.LoginActivity;
import cn.seltelor.ggstudioweb.bean.BaseResp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.appcompat.app.AlertDialog;

import ads.PrefUtils;
import ads.LanguageUtils;
import ads.UpdateChecker;

import adblock.AdBlocker;

import api.AppConfig;

import dialogs.ChoiceDialog;

public class SettingsActivity extends BaseActivity {

    /**
     * Assigned at the start of onCreate's setup; the logout confirmation and onResume both write
     * to it.
     */
    public TextView accountView;

    public Switch blockAdSwitch;

    /**
     * Receives the logout reply. Only code 200 with a BaseResp in obj is acted on, showing its
     * message; anything else is dropped.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 200) {
                if (msg.obj != null) {
                    BaseResp resp = (BaseResp) msg.obj;

                    showMessage(resp.getMsg());
                }

            }
            return false;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Assumes the theme provides an action bar; the up arrow lets the user leave this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A single catch covers every row: an exception is only printed, and the rows after the
        // failing step keep no click handling.
        try {
            accountView = findViewById(R.id.username);

            findViewById(R.id.userInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login is checked at click time, not when the screen was built, so logging in
                    // elsewhere and coming back changes where this row leads.
                    if (MainApplication.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                        intent.putExtra("title", getString(R.string.user_info));
                        intent.putExtra("url", "https://www.appportal.example/mobile/userinfo?lang=" + LanguageUtils.getLanguage());
                        // addToken makes WebActivity send the login token as a "token" header, but
                        // only to pages of the same origin as this start page.
                        intent.putExtra("addToken", true);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });

            findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(R.string.tip_logout, -1, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The server logout is sent only while a user is logged in. The local
                            // user is cleared and the label reset in every case, without waiting
                            // for the reply that handler receives later.
                            if (MainApplication.getInstance().isLoggedIn()) {
                                // The token has to be read here, before setUser(null) below drops
                                // the user it comes from.
                                api.ApiService.logout(handler, MainApplication.getInstance().getLoginUser().getToken());
                            }
                            MainApplication.getInstance().setUser(null);

                            accountView.setText(R.string.nologin);
                        }
                    }, null);
                }
            });

            findViewById(R.id.my_script).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cloud scripts need a login; without one the user is sent to LoginActivity
                    // instead.
                    if (MainApplication.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(SettingsActivity.this, CloudScriptActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });

            final View showModeView = findViewById(R.id.show_mode);
            // The tip shows the stored display label, not the stored value; with no label saved,
            // the layout's own text stays.
            String showMode = PrefUtils.getString(getApplicationContext(), "show_mode_tip", "");
            if (!TextUtils.isEmpty(showMode)) {
                TextView tipView = showModeView.findViewWithTag("tip");
                tipView.setText(showMode);
            }
            showModeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ChoiceDialog()
                            .show(SettingsActivity.this, R.string.show_mode, R.array.show_mode, R.array.show_mode_value, "show_mode", new ChoiceDialog.OnChoiceListener() {

                                @Override
                                public void onChoice(DialogInterface dialog, String label, String value) {

                                    dialog.dismiss();

                                    // The value and its label are kept under separate keys,
                                    // "show_mode" for use and "show_mode_tip" for display, so the
                                    // tip can be restored without looking the label up again.
                                    PrefUtils.putString(getApplicationContext(), "show_mode", value);
                                    PrefUtils.putString(getApplicationContext(), "show_mode_tip", label);

                                    TextView tipView = showModeView.findViewWithTag("tip");
                                    tipView.setText(label);

                                    // Only the show mode is also handed to MainApplication at
                                    // once; the search engine and UA choices are only written to
                                    // preferences.
                                    MainApplication.getInstance().setShowMode(value);

                                }
                            });
                }
            });

            final View searchEngineView = findViewById(R.id.search_engine);
            String language = LanguageUtils.getLanguage();
            // Fallback used when no label has been saved yet: one search address by default,
            // replaced by another when the app language equals "zh" ignoring case. The null check
            // keeps a missing language from throwing.
            String defaultSearchEngine = "https://www.google.com/search?q=";
            if (language != null && language.equalsIgnoreCase("zh")) {
                defaultSearchEngine = "https://www.baidu.com/s?wd=";
            }
            // Unlike show mode, the fallback here is an address rather than a label, so before any
            // choice the tip shows the default engine's address; after a choice it shows the
            // chosen label.
            String searchEngine = PrefUtils.getString(getApplicationContext(), "search_engine_tip", defaultSearchEngine);
            if (!TextUtils.isEmpty(searchEngine)) {
                TextView tipView = searchEngineView.findViewWithTag("tip");
                tipView.setText(searchEngine);
            }
            searchEngineView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ChoiceDialog()
                            .show(SettingsActivity.this, R.string.search_engine, R.array.search_engine, R.array.search_engine_value, "search_engine", new ChoiceDialog.OnChoiceListener() {

                                @Override
                                public void onChoice(DialogInterface dialog, String label, String value) {
                                    dialog.dismiss();

                                    PrefUtils.putString(getApplicationContext(), "search_engine", value);
                                    PrefUtils.putString(getApplicationContext(), "search_engine_tip", label);

                                    TextView tipView = searchEngineView.findViewWithTag("tip");
                                    tipView.setText(label);
                                }
                            });
                }
            });
            final View uaView = findViewById(R.id.ua);
            // For UA the tip shows the stored "ua" value itself, with no separate label key. It
            // falls back to "Default", and for a custom entry it is the text the user typed.
            String ua = PrefUtils.getString(getApplicationContext(), "ua", "Default");
            if (!TextUtils.isEmpty(ua)) {
                TextView tipView = uaView.findViewWithTag("tip");
                tipView.setText(ua);
            }
            uaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ChoiceDialog()
                            .show(SettingsActivity.this, R.string.ua, R.array.ua, R.array.ua_value, "ua", new ChoiceDialog.OnChoiceListener() {

                                @Override
                                public void onChoice(DialogInterface dialog, String label, String value) {
                                    dialog.dismiss();

                                    // A value equal to "custom" in any case opens a text prompt
                                    // instead of storing the value; value must not be null here or
                                    // equalsIgnoreCase throws.
                                    if (value.equalsIgnoreCase("custom")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        builder.setTitle(R.string.ua);
                                        final EditText input = new EditText(SettingsActivity.this);
                                        builder.setView(input);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Empty input saves nothing, so the earlier UA and
                                                // its tip stay as they were.
                                                dialog.cancel();
                                                String text = input.getText().toString();
                                                if (!TextUtils.isEmpty(text)) {
                                                    PrefUtils.putString(getApplicationContext(), "ua", text);
                                                    TextView tipView = uaView.findViewWithTag("tip");
                                                    tipView.setText(text);
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });

                                        builder.show();
                                    } else {
                                        // Any other choice is stored and shown as the raw value,
                                        // so the tip shows the value rather than the picked label.
                                        PrefUtils.putString(getApplicationContext(), "ua", value);
                                        TextView tipView = uaView.findViewWithTag("tip");
                                        tipView.setText(value);
                                    }
                                }
                            });
                }
            });

            findViewById(R.id.tuijian).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Shares fixed text through the system chooser titled with the app name;
                        // any exception is only printed.
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://www.appportal.example/detail/107.html");
                        sharingIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sharingIntent, getResources()
                                .getText(R.string.app_name)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                    intent.putExtra("title", getString(R.string.privacy_policy));
                    intent.putExtra("url", "http://www.appvendor.example/console/posts.php?id=1633426829864RRIF");
                    // showShareMenu lets WebActivity offer its share menu item for this page.
                    intent.putExtra("showShareMenu", true);
                    startActivity(intent);
                }
            });

            findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                    intent.putExtra("title", getString(R.string.feedback));
                    intent.putExtra("url", "https://www.appportal.example/feedback/107.html");
                    startActivity(intent);
                }
            });

            findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_SENDTO with a mailto URI asks for an email app; if none is
                        // installed, startActivity throws ActivityNotFoundException, which is
                        // caught and printed here.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:" + "contact@appvendor.example"));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            TextView email = findViewById(R.id.email);
            email.setText("contact@appvendor.example");

            TextView versionView = findViewById(R.id.version_name);
            // The label combines AppConfig.VERSION_NAME in brackets with the version that
            // LanguageUtils reads for the application.
            versionView.setText("[" + AppConfig.VERSION_NAME + "] " + LanguageUtils.getAppVersion(getApplication()));
            findViewById(R.id.version).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new checker is made on every click, given a config address ending in this
                    // package name plus the current version name; the loading view stays up until
                    // the result arrives.
                    final UpdateChecker updater = UpdateChecker.create(SettingsActivity.this, "http://console.appvendor.example/api/common/config?appid=APP_ID&package_name=" + getPackageName(), AppConfig.VERSION_NAME);
                    showLoading();
                    updater.check(new UpdateChecker.Callback() {
                        @Override
                        public void onResult(final UpdateChecker.UpdateInfo result) {
                            // The result callback may run off the main thread, so hiding the
                            // loading view and showing the result are posted with runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    updater.showResult(result, true);
                                }
                            });
                        }
                    });
                }
            });

            blockAdSwitch = findViewById(R.id.blockAdIsChecked);
            // Ad blocking counts as on when the preference has never been written.
            blockAdSwitch.setChecked(PrefUtils.getBoolean(getApplicationContext(), "blockAdIsChecked", true));
            // The listener is attached after setChecked, so restoring the saved state neither
            // rewrites the preference nor calls AdBlocker.
            blockAdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PrefUtils.putBoolean(getApplicationContext(), "blockAdIsChecked", isChecked);
                    if (isChecked) {
                        // Turning blocking on always calls refresh before enable; turning it off
                        // only calls disable.
                        AdBlocker.refresh();

                        AdBlocker.enable();
                    } else {
                        AdBlocker.disable();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a logged-in user changes the label; otherwise it keeps its current text, which
        // after a logout is the nologin string.
        if (MainApplication.getInstance().isLoggedIn()) {
            accountView.setText(MainApplication.getInstance().getLoginUser().account);
        }
    }
}
