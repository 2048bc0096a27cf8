/*
 * Reads the banner, interstitial and rewarded ad unit ids from string resources;
 * InterstitialAdManager.loadAd uses the rewarded one.
 */
package com.fennolor.art.studio.helper;

import android.content.Context;

import cas.chinese.tattoo.photo.editor.R;

/**
 * The ad unit ids, kept in resources.
 */
public class AdConfig {

    public static String getBannerId(Context context) {
        return context.getString(R.string.banner_ad_unit_id);
    }

    public static String getInterstitialId(Context context) {
        return context.getString(R.string.interstitial_ad_unit_id);
    }

    public static String getRewardedId(Context context) {
        return context.getString(R.string.rewarded_ad_unit_id);
    }
}
