package com.fennolor.art.studio.common;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether the user bought the ad-free version. Only a purchase sets the flag; nothing in this app
 * does, so it answers unpaid.
 */
public class PurchaseUtils {
    static final String KEY_PURCHASED = "is_purchased";

    public static boolean isPurchased(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PURCHASED, false);
    }
}
