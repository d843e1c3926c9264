/*
 * Settings and about screen: it shows a contact address, the version name with the update channel
 * and the login account. It also wires buttons for sharing, feedback, privacy policy, email and
 * logout. Tapping the version row fetches the remote config and applies it on the UI thread. The
 * login label is filled from MainApplication in onCreate and cleared by logout, which also drops
 * the stored user and empties the key_pwd preference.
 */
package cn.seltelor.ggstudioweb.activitys;

import lib.common.sdk.utils.VersionUtil;
import lib.common.config.AppConfig;
import lib.common.update.UpdateState;
import lib.common.ui.base.BaseActivity;
import lib.common.utils.ConfigFetcher;
import lib.common.utils.SharedPrefs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.R;
import cn.seltelor.ggstudioweb.activitys.v2.WebActivity;

public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);//左上角的返回按钮
        }
        // setupButtons runs before statusText is assigned; the logout listener reads the field
        // only when clicked, and by then onCreate has set it.
        setupButtons();
        TextView emailText = findViewById(R.id.email);
        String email = "contact@webtools.example";
        emailText.setText(email);

        TextView versionText = findViewById(R.id.version_name);
        // Shown as V, then the version name, then the channel in parentheses.
        versionText.setText("V" + VersionUtil.getVersionName(getApplication()) + "(" + UpdateState.channel + ")");

        findViewById(R.id.version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new fetcher, and the loading indicator is hidden only when a
                // result arrives; the config is then applied with true, where the automatic check
                // in MainActivity passes false.
                String configUrl = "http://console.webtools.example/api/common/config?appid=YOUR_APP_ID&package_name=" + getPackageName();
                final ConfigFetcher fetcher = ConfigFetcher.create(SettingsActivity.this, configUrl, UpdateState.channel);
                showLoading();
                fetcher.addListener(new ConfigFetcher.ConfigListener() {
                    @Override
                    public void onResult(final ConfigFetcher.ConfigResult result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                fetcher.apply(result, true);
                            }
                        });
                    }
                });

            }
        });

        statusText = findViewById(R.id.status_login);
        // Without a logged-in user the label keeps its layout text.
        if (MainApplication.getInstance().isLoggedIn()) {
            statusText.setText(getString(R.string.login_account) + ":" + MainApplication.getInstance().getLoginUser().account);
        }

    }

    private TextView statusText;

    public void setupButtons() {
        findViewById(R.id.tuijian).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);

                    // The shared text is the tip, the app name and the download link, joined as
                    // shown.
                    String url = getString(R.string.share_friends_tip) + " " + getString(R.string.app_name) + "： http://console.webtools.example/d/app?id=YOUR_APP_ID";
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, url);

                    sharingIntent.setType("text/plain");
                    // createChooser shows the app picker titled with the app name; any failure is
                    // only printed.
                    startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.app_name)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page named by the feedback_url string in the in-app WebActivity.
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("title", getString(R.string.feedback));
                intent.putExtra("url", getString(R.string.feedback_url));
                startActivity(intent);
            }
        });

        findViewById(R.id.yinsizhengce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                // privacyPolicyUrl is read at tap time, so a value changed in AppConfig later is
                // picked up.
                intent.putExtra("url", AppConfig.privacyPolicyUrl);
                intent.putExtra("title", getString(R.string.privacy_policy));
                startActivity(intent);
            }
        });

        findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_SENDTO with a mailto: URI targets email apps only; with none
                    // installed startActivity throws, and the catch absorbs it.
                    Intent email = new Intent(android.content.Intent.ACTION_SENDTO);
                    email.setData(Uri.parse("mailto:" + "contact@webtools.example"));
                    startActivity(email);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Logging out clears the user in MainApplication, stores an empty key_pwd and
                    // blanks the status label; without a login only a toast appears.
                    if (MainApplication.getInstance().isLoggedIn()) {
                        MainApplication.getInstance().setUser(null);
                        SharedPrefs.putString(getApplication(), "key_pwd", "");
                        statusText.setText("");
                        showToast(R.string.logout_succ);
                    } else {
                        showToast(R.string.no_login);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
