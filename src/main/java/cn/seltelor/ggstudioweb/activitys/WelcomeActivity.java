/*
 * Shows a splash screen, then moves on to MainActivity, carrying the launch URI or the
 * notification extras as that intent's data. On the first few launches it requests a remote config
 * and waits for either the answer or a timeout before continuing; later launches continue at once.
 * launchRunnable is the single exit on the config path: it sets up the startup ad module when ads
 * are enabled and not yet initialised, then calls showAdThenLaunch, which either waits briefly and
 * starts the target or hands it to AdManager's splash ad.
 */
package cn.seltelor.ggstudioweb.activitys;

import lib.common.ad.manager.AdManager;
import lib.common.ad.listener.AdListener;
import lib.common.ad.listener.AdView;
import lib.common.config.UpdateState;
import lib.common.app.ads.StartupManager;
import lib.common.util.AppHelper;
import lib.common.util.ConfigFetcher;
import lib.common.util.SharedPrefs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import cn.seltelor.ad.models.GuanggaoweiModel;
import cn.seltelor.ggstudioweb.R;

import java.util.Set;

public class WelcomeActivity extends Activity {

    private Handler handler = new Handler();




    /**
     * Built in onCreate and read by launchRunnable, so it must be set before any launch is posted.
     */
    public Intent targetIntent = null;
    // the timeout and the config's answer both post the launch; it runs once
    private boolean launched = false;
    public Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            if (launched) {
                return;
            }
            launched = true;
            try {
                // The startup ad module is set up at most once across launches, using the host
                // saved in SharedPrefs.
                if(UpdateState.adEnabled && !UpdateState.isAdInitialized()) {
                    String host = SharedPrefs.getString(getApplicationContext(),"geekappad_host", "");
                    StartupManager.init(getApplication(),host);
                    StartupManager.start();
                }
                launchIntent(WelcomeActivity.this,targetIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webcome);
        // Every path starts MainActivity; only the data attached to it differs.
        targetIntent = new Intent(this, MainActivity.class);
        try {
            Uri uri = getIntent().getData();
            if (uri != null) {
                try {
                    targetIntent.setData(uri);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Bundle bundle = getIntent().getExtras();
                if (bundle!=null) {
                    // forward push extras as a query string
                    Set<String> keys = bundle.keySet();
                    String umeng_uri = "umeng://push_extra?";
                    for (String key:keys) {
                        umeng_uri = umeng_uri + Uri.encode(key) + "=" + Uri.encode(String.valueOf(bundle.get(key)));
                        umeng_uri = umeng_uri + "&";
                    }
                    // Removes the separator left after the last pair; with an empty bundle the
                    // string still ends in "?" and stays unchanged.
                    if (umeng_uri.endsWith("&"))umeng_uri = umeng_uri.substring(0,umeng_uri.length()-1);
                    Uri notify_uri = Uri.parse(umeng_uri);
                    targetIntent.setData(notify_uri);
                }
            }

            AppHelper.init(this.getApplicationContext());
            // The config request is made only while the launch count is below 3; after that the
            // app continues without waiting.
            if(AppHelper.getLaunchCount()<3) {
                final ConfigFetcher.ConfigTracker tracker = new ConfigFetcher.ConfigTracker(this.getApplicationContext());
                ConfigFetcher.request(this, "http://console.appconfig.example/api/common/config?appid=YOUR_APP_ID&package_name="+this.getPackageName(), UpdateState.requestConfig)
                        .enqueue(new ConfigFetcher.ConfigListener(){
                            @Override
                            public void onResult(final ConfigFetcher.ConfigResult result) {
                                tracker.record(result);
                                WelcomeActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An answer replaces the 4-second timeout with a 1-second
                                        // delay; if the timeout already fired, the launched flag
                                        // turns this repost into a no-op.
                                        handler.removeCallbacks(launchRunnable);
                                        handler.postDelayed(launchRunnable, 1000);
                                    }
                                });
                            }
                        });
                // Upper bound on the wait when the config answer is slow or never arrives.
                handler.postDelayed(launchRunnable, 4000);
            } else {
                // This direct call skips launchRunnable, so the ad-module setup there does not run
                // on this path.
                launchIntent(this,targetIntent);
            }

        } catch(Exception ex) {
            ex.printStackTrace();
            // Any failure above still leaves the splash after 2 seconds, opening MainActivity
            // without the launch data.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending launch so it cannot start MainActivity after this screen is gone.
        handler.removeCallbacks(launchRunnable);
    }

    /**
     * Static entry used by both the config path and the direct path; it always forwards to the
     * given activity's instance method.
     */
    public static void launchIntent(WelcomeActivity activity, Intent intent) {
        activity.showAdThenLaunch(intent);
    }
    private void showAdThenLaunch(final Intent intent) {
        try{
            // With ads off, the splash stays for 2 seconds and then starts the target and closes.
            if(!UpdateState.adEnabled) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        finish();
                    }
                }, 2000);
                return;
            }
            LinearLayout adContent = findViewById(R.id.adContent);
            // When AdManager has no slot, a locally built slot object is used instead, so the
            // splash ad call always gets one.
            GuanggaoweiModel adObj =  AdManager.getInstance().getAdSlot(10,null);
            if (adObj == null) {
                adObj = new GuanggaoweiModel();
                adObj.id = "YOUR_AD_SLOT_ID";
                adObj.gglmname = "穿山甲";
                adObj.type = 10;
                adObj.arg1 = "YOUR_AD_CODE_ID";
            }
            // The target intent is passed to AdManager and this method does not start it on this
            // path; all listener callbacks below are left empty.
            AdManager.getInstance().showSplashAd(WelcomeActivity.this, adObj, adContent, intent, new AdListener() {
                @Override
                public void onAdLoaded(GuanggaoweiModel guanggaoweiModel, int index, String from) {

                }

                @Override
                public void onAdShow(GuanggaoweiModel guanggaoweiModel, int index, String from) {

                }

                @Override
                public void onAdViewReady(AdView adView, GuanggaoweiModel guanggaoweiModel, int index, String from) {

                }

                @Override
                public void onAdClicked(GuanggaoweiModel guanggaoweiModel, int index, String from) {

                }

                @Override
                public void onAdClosed(GuanggaoweiModel guanggaoweiModel, int index, String from) {

                }

                @Override
                public void onAdReward(GuanggaoweiModel guanggaoweiModel, int index, String from, boolean superLink, int rewardPoint, String rewardName) {

                }

                @Override
                public void onAdError(GuanggaoweiModel guanggaoweiModel, int index, String from) {

                }

                @Override
                public void onAdSkipped(GuanggaoweiModel guanggaoweiModel, int index, String from) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed so the user cannot leave the splash before the launch
        // completes.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
