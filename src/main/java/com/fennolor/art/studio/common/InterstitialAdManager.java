/*
 * Holds one rewarded video ad for the whole app, created on the first getInstance call and reused
 * on every later call. Callers set a reward listener, call loadAd, check isLoaded, and then call
 * showAd. showAd does nothing until a load has finished.
 */
package com.fennolor.art.studio.common;

import android.content.Context;

import com.fennolor.art.studio.helper.AdConfig;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * The app's one rewarded video, which unlocks the packs that need a video.
 */
public class InterstitialAdManager {
    private static InterstitialAdManager instance;
    private final Context context;
    private final RewardedVideoAd rewardedAd;

    private InterstitialAdManager(Context context) {
        // Keeps the application context rather than the caller's, so the shared instance holds no
        // activity.
        this.context = context.getApplicationContext();
        this.rewardedAd = MobileAds.getRewardedVideoAdInstance(this.context);
    }

    public static InterstitialAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAdManager(context);
        }
        return instance;
    }

    public void setRewardListener(RewardedVideoAdListener listener) {
        rewardedAd.setRewardedVideoAdListener(listener);
    }

    public RewardedVideoAd getRewardedAd() {
        return rewardedAd;
    }

    public boolean isLoaded() {
        return rewardedAd.isLoaded();
    }

    public void showAd() {
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    /**
     * Each call builds a fresh request for the rewarded unit id read from resources.
     */
    public void loadAd() {
        rewardedAd.loadAd(AdConfig.getRewardedId(context), new AdRequest.Builder().build());
    }
}
