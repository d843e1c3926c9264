/*
 * Main settings screen. Each row reads and writes a preference through SharedPrefs, and a child
 * view tagged tip inside the row shows the current value. A single click listener dispatches by
 * view id to toggle switches, open choice or input dialogs, or start other screens. onCreate
 * restores the switch states, wires the rows and may open the home page at once. It then runs the
 * first-start, rating-prompt, remote-config and update checks in that order. The home page opened
 * by the floating button or by auto start comes from url_default and falls back to a built-in
 * address.
 */
package cn.seltelor.ggstudioweb.activitys;

import lib.common.config.AppConfig;
import lib.common.ui.base.BaseActivity;
import lib.common.ui.startup.StartupManager;
import lib.common.update.UpdateState;
import lib.common.utils.AppHelper;
import lib.common.utils.ConfigFetcher;
import lib.common.utils.SharedPrefs;
import lib.common.widget.ChoiceDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.seltelor.ggstudioweb.R;
import cn.seltelor.ggstudioweb.activitys.v2.CodeListActivity;
import cn.seltelor.ggstudioweb.activitys.v2.WebActivity;
import cn.seltelor.ggstudioweb.activitys.v2.WebScriptActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    /**
     * Kept as fields so the shared click listener can flip them when their rows are tapped.
     */
    private Switch autoStartupSwitch;
    private Switch fullScreenSwitch;

    /**
     * Shared by all rows; ids are compared one by one, and a click on an unknown id does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            try {
                int id = view.getId();
                // Flipping the switch fires the OnCheckedChangeListener set in onCreate, which
                // persists the new value, so the row and the switch share one save path.
                if (id == R.id.switchLeft) {//切换自动启动
                    autoStartupSwitch.setChecked(!autoStartupSwitch.isChecked());
                } else if (view.getId() == R.id.full_screen_Left) {
                    fullScreenSwitch.setChecked(!fullScreenSwitch.isChecked());
                } else if (view.getId() == R.id.url_default) {//设置首页地址
                    // url_default is the same key that refreshTips shows and openHomePage reads.
                    showInputDialog(R.string.url_default, R.string.ok, R.string.cancel, "http(s)://", "url_default");
                } else if (view.getId() == R.id.ua_select) {//选择UA类型
                    ChoiceDialog dialog = new ChoiceDialog();
                    // R.array.ua supplies the names shown and R.array.ua_value the stored values;
                    // both are saved because refreshTips shows the name from ua_select_tip.
                    dialog.show(MainActivity.this, R.string.ua_select, R.array.ua, R.array.ua_value, "ua_select", new ChoiceDialog.ChoiceListener() {
                        @Override
                        public void onChoice(DialogInterface dialog, String choiceName, String choiceValue) {
                            dialog.cancel();
                            try {
                                SharedPrefs.putString(MainActivity.this.getApplicationContext(), "ua_select", choiceValue);
                                SharedPrefs.putString(MainActivity.this.getApplicationContext(), "ua_select_tip", choiceName);
                                // The clicked row holds a child tagged tip, which displays the
                                // choice right away.
                                TextView tipView = view.findViewWithTag("tip");
                                tipView.setText(choiceName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (view.getId() == R.id.delay_run) {//延时运行
                    ChoiceDialog dialog = new ChoiceDialog();
                    // The same array serves as names and values, so the stored delay_run text
                    // equals what is shown, matching the 200ms default in refreshTips.
                    dialog.show(MainActivity.this, R.string.delay_run, R.array.delay_run, R.array.delay_run, "delay_run", new ChoiceDialog.ChoiceListener() {
                        @Override
                        public void onChoice(DialogInterface dialog, String choiceName, String choiceValue) {
                            dialog.cancel();
                            try {
                                SharedPrefs.putString(MainActivity.this.getApplicationContext(), "delay_run", choiceValue);
                                TextView tipView = view.findViewWithTag("tip");
                                tipView.setText(choiceName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (view.getId() == R.id.ua_custom) {//自定义UA
                    showInputDialog(R.string.ua_custom, R.string.ok, R.string.cancel, null, "ua_custom");
                } else if (view.getId() == R.id.script_mgr) {
                    Intent intent = new Intent(getApplicationContext(), CodeListActivity.class);
                    MainActivity.this.startActivity(intent);

                } else if (view.getId() == R.id.help_doc) {
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("title", getString(R.string.help_doc));
                    intent.putExtra("url", "http://www.webtools.example/ggstudioweb/help.html");
                    MainActivity.this.startActivity(intent);
                } else if (view.getId() == R.id.start_home_page) {
                    Intent intent = new Intent(MainActivity.this, WebScriptActivity.class);
                    // Unlike the floating button, this always opens the built-in home address and
                    // ignores url_default.
                    intent.putExtra("showMenu", "1");
                    String url = "http://www.webtools.example/ggstudioweb/home.html";
                    intent.putExtra("url", url);
                    MainActivity.this.startActivity(intent);
                }
            } catch (Exception e) {
                // Any exception in a click is printed and otherwise ignored.
                e.printStackTrace();
            }

        }
    };


    /**
     * Static, so it outlives a single instance; the first back press sets it and a timer clears it
     * 2000 ms later.
     */
    private static boolean exitPending;

    /**
     * Fills each row's tip from saved values, with the defaults default, empty and 200ms; any
     * failure, such as a missing tip view, is caught so onCreate carries on.
     */
    private void refreshTips() {
        try {
            TextView tipView = findViewById(R.id.ua_select).findViewWithTag("tip");
            String value = SharedPrefs.getString(getApplicationContext(), "ua_select_tip", "default");
            tipView.setText(value);

            tipView = findViewById(R.id.url_default).findViewWithTag("tip");
            value = SharedPrefs.getString(getApplicationContext(), "url_default", "");
            tipView.setText(value);


            tipView = findViewById(R.id.delay_run).findViewWithTag("tip");
            value = SharedPrefs.getString(getApplicationContext(), "delay_run", "200ms");
            tipView.setText(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openHomePage() {
        String url = SharedPrefs.getString(getApplicationContext(), "url_default", "");
        // An empty or unset url_default falls back to the built-in home address.
        if (TextUtils.isEmpty(url)) {
            url = "http://www.webtools.example/ggstudioweb/home.html";
        }
        Intent intent = new Intent(MainActivity.this, WebScriptActivity.class);
        intent.putExtra("showMenu", "1");
        intent.putExtra("url", url);
        MainActivity.this.startActivity(intent);
    }



    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        autoStartupSwitch = findViewById(R.id.auto_startup);
        // The saved state is applied before the listener is attached, so restoring it triggers no
        // write.
        boolean autoStartup = SharedPrefs.getBoolean(getApplicationContext(), "auto_startup", false);
        autoStartupSwitch.setChecked(autoStartup);
        autoStartupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefs.putBoolean(getApplicationContext(), "auto_startup", isChecked);
            }
        });
        findViewById(R.id.switchLeft).setOnClickListener(clickListener);

        fullScreenSwitch = findViewById(R.id.full_screen);
        boolean isFullScreen = SharedPrefs.getBoolean(getApplicationContext(), "isFullScreen", false);
        fullScreenSwitch.setChecked(isFullScreen);
        fullScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefs.putBoolean(getApplicationContext(), "isFullScreen", isChecked);
            }
        });
        findViewById(R.id.full_screen_Left).setOnClickListener(clickListener);


        findViewById(R.id.url_default).setOnClickListener(clickListener);
        findViewById(R.id.ua_select).setOnClickListener(clickListener);
        findViewById(R.id.ua_custom).setOnClickListener(clickListener);
        findViewById(R.id.script_mgr).setOnClickListener(clickListener);

        findViewById(R.id.help_doc).setOnClickListener(clickListener);
        findViewById(R.id.start_home_page).setOnClickListener(clickListener);
        findViewById(R.id.delay_run).setOnClickListener(clickListener);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHomePage();
            }
        });

        // Tips are filled before auto start may push the home page on top of this screen.
        refreshTips();
        if (autoStartup) {
            openHomePage();
        }

        // The first-start flag is read from the default SharedPreferences directly, not through
        // SharedPrefs; a first start shows the guide, and later starts run
        // StartupManager.checkStartup instead.
        boolean firstStart = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isFirst", true);
        if (firstStart) {
            showGuide();
        } else {
            StartupManager.checkStartup();
        }


        // The prompt needs canPrompt(3.0F) and more than five launches; market_next_time defaults
        // to 0, so the first eligible launch shows it.
        if (AppHelper.canPrompt(3.0F) && AppHelper.getLaunchCount() > 5) {
            long time = SharedPrefs.getLong(getApplicationContext(), "market_next_time", 0);
            if (System.currentTimeMillis() > time) {
                showConfirmDialog(R.string.market_title, R.string.market_msg, R.string.market_ok, R.string.market_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Accepting delays the next prompt by one year: 365L*24*3600*1000 =
                        // 31,536,000,000 ms, which is why the arithmetic starts with a long
                        // literal.
                        SharedPrefs.putLong(getApplicationContext(), "market_next_time", System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
                        AppHelper.openMarket(getApplicationContext());
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Declining delays it by 30 days, or 2,592,000,000 ms, which is already
                        // above the int maximum of 2,147,483,647, so the L suffix is needed here
                        // too.
                        SharedPrefs.putLong(getApplicationContext(), "market_next_time", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
                    }
                });

            }
        }

        // A saved host replaces AppConfig.baseUrl from here on, and that includes the editor page
        // address built in CodeActivity.
        String host = SharedPrefs.getString(getApplicationContext(), "host", "");
        if (!TextUtils.isEmpty(host)) {
            AppConfig.baseUrl = host;
        }

        // The tracker receives every fetched result in the listener below.
        final ConfigFetcher.ConfigTracker tracker = new ConfigFetcher.ConfigTracker(getApplicationContext());

        String configUrl = "http://console.webtools.example/api/common/config?appid=YOUR_APP_ID&package_name=" + getPackageName();
        final ConfigFetcher fetcher = ConfigFetcher.create(this, configUrl, UpdateState.channel);

        fetcher.addListener(new ConfigFetcher.ConfigListener() {
            // The callback may arrive off the UI thread, so apply runs through runOnUiThread while
            // tracker.track runs on the callback's own thread; apply gets false here, and the
            // manual check in SettingsActivity passes true.
            @Override
            public void onResult(final ConfigFetcher.ConfigResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetcher.apply(result, false);
                    }
                });
                tracker.track(result);
            }
        });


        // With a valid UpdateState an update check runs only when it is forced; without one it
        // always runs.
        if (UpdateState.isValid()) {
            if (UpdateState.forced) {
                checkUpdate();
            }
        } else {
            checkUpdate();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Settings is the only menu item handled here; all others go to the superclass.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Two presses within 2000 ms finish the activity. A press at 0 s shows the tip, a press at 1.5
     * s then finishes, but a press at 2.5 s only shows the tip again. The timer task runs on the
     * Timer's own thread.
     */
    public void handleBackPress() {

        if (!exitPending) {
            exitPending = true;
            showToast(R.string.exit_app_tip);

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            finish();
        }

    }

}
