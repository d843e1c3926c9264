// Stand-in for the ad SDK's listener (the ad SDK can't be had here): the events its callers implement.
package lib.common.ad.listener;

import cn.seltelor.ad.models.GuanggaoweiModel;

public interface AdListener {
    void onAdLoaded(GuanggaoweiModel guanggaoweiModel, int index, String from);

    void onAdShow(GuanggaoweiModel guanggaoweiModel, int index, String from);

    void onAdViewReady(AdView adView, GuanggaoweiModel guanggaoweiModel, int index, String from);

    void onAdClicked(GuanggaoweiModel guanggaoweiModel, int index, String from);

    void onAdClosed(GuanggaoweiModel guanggaoweiModel, int index, String from);

    void onAdReward(GuanggaoweiModel guanggaoweiModel, int index, String from, boolean superLink, int rewardPoint, String rewardName);

    void onAdError(GuanggaoweiModel guanggaoweiModel, int index, String from);

    void onAdSkipped(GuanggaoweiModel guanggaoweiModel, int index, String from);
}
