package com.fennolor.art.studio.utils;

import android.app.Activity;
import android.content.Context;

import com.fennolor.art.studio.common.PurchaseUtils;

import cas.chinese.tattoo.photo.editor.R;

/**
 * The texture and overlay tables of the effects panel (index 0 is "none" in each; the thumbnail
 * arrays run parallel to the full-size ones), the blend mode of each texture, the unlock flag and
 * the screen and memory figures the panel sizes itself by.
 */
public class EffectUtils {

    public static final int blendScreen = 0;
    public static final int blendMultiply = 1;
    public static final int blendOverlay = 2;

    /** While true, every thumbnail can be applied. */
    public static boolean unlocked;

    public static final int[] textureThumbIds = {R.drawable.effect_none_thumb, R.drawable.effect_texture_1_thumb,
            R.drawable.effect_texture_2_thumb, R.drawable.effect_texture_3_thumb};
    public static final int[] textureIds = {0, R.drawable.effect_texture_1, R.drawable.effect_texture_2,
            R.drawable.effect_texture_3};
    public static final int[] textureBlendModes = {blendScreen, blendMultiply, blendOverlay, blendScreen};

    public static final int[] overlayThumbIds = {R.drawable.effect_none_thumb, R.drawable.effect_overlay_1_thumb,
            R.drawable.effect_overlay_2_thumb, R.drawable.effect_overlay_3_thumb};
    public static final int[] overlayIds = {0, R.drawable.effect_overlay_1, R.drawable.effect_overlay_2,
            R.drawable.effect_overlay_3};

    /** Unlocks every thumbnail when the user has bought the app. */
    public static void init(Context context) {
        unlocked = PurchaseUtils.isPurchased(context);
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** The most memory the VM will use, in bytes. */
    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public interface LockedItemListener {
        void onLockedItem();
    }

    public interface ViewReadyListener {
        void onViewReady();
    }

    public interface LayoutReadyListener {
        void onLayoutReady();
    }
}
