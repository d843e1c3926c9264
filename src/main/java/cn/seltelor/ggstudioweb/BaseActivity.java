/*
 * Shared helpers every screen inherits: a loading spinner, toasts, confirm and input dialogs, the
 * first-run consent dialog, WebView setup, the remote update check, the inactivity ad and the
 * Up-button behaviour. The spinner, toast and update-result paths post their work with
 * runOnUiThread, so they may be called from worker threads. The other dialog helpers build and
 * show dialogs directly, so they expect the UI thread. The loadingDialog field is the only state,
 * shared by showLoading and hideLoading, and it keeps at most one spinner alive.
 */
package cn.seltelor.ggstudioweb;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ads.PrefUtils;
import lib.common.ad.manager.AdManager;
import lib.common.update.UpdateState;
import lib.common.utils.ConfigFetcher;
import web.WebViewHelper;

/** The base of every screen of every version. */
public class BaseActivity extends AppCompatActivity {
    /**
     * The one spinner this screen owns. It is null whenever none is showing, because hideLoading
     * clears it after dismissing.
     */
    private ProgressDialog loadingDialog;

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips when the activity is finishing, so no dialog is shown for a window that is
                // going away. Also skips when a spinner is already up, so repeated calls never
                // stack dialogs or overwrite the reference to one still showing.
                if (isFinishing() || (loadingDialog != null && loadingDialog.isShowing())) {
                    return;
                }
                loadingDialog = new ProgressDialog(BaseActivity.this);
                loadingDialog.show();
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses only a visible spinner. The field is cleared either way, so the next
                // showLoading builds a fresh one.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
            }
        });
    }

    public void dismissLoading() {
        hideLoading();
    }

    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posting to the UI thread lets worker threads, such as the OCR thread, report
                // errors through this method.
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showMessage(String text) {
        showToast(text);
    }

    public void showMessageRes(int resId) {
        showToast(resId);
    }

    /** A message of 0 or -1 means none; a null listener just closes the dialog. */
    public void showConfirmDialog(int title, int message, int positive, int negative,
                                  DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative);
        // Callers pass -1 (as HistoryActivity does) or 0 to get a title-only dialog. Any other
        // value is used as a string resource id.
        if (message != 0 && message != -1) {
            builder.setMessage(message);
        }
        builder.show();
    }

    /** Edits the text preference {@code prefKey}; the row whose id is named like the key shows the new value. */
    public void showInputDialog(int title, int ok, int cancel, String hint, final String prefKey) {
        final EditText input = new EditText(this);
        input.setHint(hint);
        // Prefills the stored value, or leaves the field empty when the key has never been saved.
        input.setText(PrefUtils.getString(getApplicationContext(), prefKey, ""));
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed before it is stored, so "  abc " is saved as "abc".
                        String text = input.getText().toString().trim();
                        PrefUtils.putString(getApplicationContext(), prefKey, text);
                        // Looks for a view id named exactly like the preference key. getIdentifier
                        // answers 0 when there is none, findViewById then gives null, and only the
                        // save happens. Inside that row, the view tagged "tip" is updated in
                        // place.
                        View row = findViewById(getResources().getIdentifier(prefKey, "id", getPackageName()));
                        TextView tip = row == null ? null : (TextView) row.findViewWithTag("tip");
                        if (tip != null) {
                            tip.setText(text);
                        }
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }

    /** First-run routine: the privacy-policy consent; agreeing marks the first run done. */
    public void showGuide() {
        // The dialog can't be cancelled, so the user must pick a button. Agreeing writes
        // isFirst=false to the default preferences. Declining closes this screen and leaves the
        // flag unset.
        new AlertDialog.Builder(this)
                .setView(R.layout.layout_yinsizhengce)
                .setCancelable(false)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("isFirst", false).apply();
                    }
                })
                .setNegativeButton(R.string.not_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    public void handleFirstLaunch() {
        showGuide();
    }

    public void initWebView(WebView webView) {
        WebViewHelper.init(webView);
    }

    public void configureWebView(WebView webView) {
        WebViewHelper.init(webView);
    }

    /** Checks the remote config for a newer version; the update dialog shows when there is one. */
    public void checkUpdate() {
        // The request carries this app's package name and UpdateState.channel. Only a listener is
        // added here; the fetcher calls it back with the result.
        final ConfigFetcher fetcher = ConfigFetcher.create(this,
                "http://console.webtools.example/api/common/config?appid=YOUR_APP_ID&package_name=" + getPackageName(), UpdateState.channel);
        fetcher.addListener(new ConfigFetcher.ConfigListener() {
            @Override
            public void onResult(final ConfigFetcher.ConfigResult result) {
                // The result may arrive off the UI thread, so applying it and then showing it are
                // posted to the UI thread, in that order.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetcher.apply(result, false);
                        fetcher.showResult(result, false);
                    }
                });
            }
        });
    }

    /** After a long inactivity: with ads on, shows the interstitial ad (stand-in) and answers true. */
    public boolean shouldLock() {
        // With ads off, nothing is shown and the method answers false.
        if (!UpdateState.adEnabled) {
            return false;
        }
        // The dialog is shown before its close button is looked up, because an AlertDialog's
        // content views exist only once it is shown. The button only dismisses the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.activity_geekappad_chaye).show();
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Also asks the ad manager to show its ad, through a local broadcast of
        // AdManager.SHOW_ACTION.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AdManager.SHOW_ACTION));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow, which subclasses enable with setDisplayHomeAsUpEnabled, just
        // closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
