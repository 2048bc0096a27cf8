package com.fennolor.art.studio.helper.ads;

import android.content.Context;

import com.fennolor.art.studio.common.PurchaseUtils;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows a loaded interstitial to users who did not buy the ad-free version, then goes on.
 */
public class AdLoader {

    public interface AdLoadListener {
        void onComplete();
    }

    public static void showInterstitial(AdLoadListener listener, InterstitialAd ad, Context context, String tag) {
        if (ad != null && ad.isLoaded() && !PurchaseUtils.isPurchased(context)) {
            ad.show();
        }
        if (listener != null) {
            listener.onComplete();
        }
    }
}
