package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ads SDK's rewarded-video callbacks. The stand-in never loads a video, so
 * nothing calls them.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
