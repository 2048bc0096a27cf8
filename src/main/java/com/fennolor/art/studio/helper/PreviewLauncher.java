package com.fennolor.art.studio.helper;

import android.support.v4.app.FragmentActivity;

import com.fennolor.art.studio.collection.BackHandler;
import com.fennolor.art.studio.collection.PreviewFragment;
import com.fennolor.art.studio.collection.ThumbnailPreviewFragment;
import com.fennolor.art.studio.model.ImageItem;
import com.fennolor.art.studio.model.StickerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a preview over its host's container under one tag, and finds it again for back handling.
 */
public class PreviewLauncher {
    static final String TAG = "preview";

    public static PreviewFragment findPreview(FragmentActivity activity) {
        return (PreviewFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /** Shows the collection's full-screen pager over containerId, opened at position. */
    public static BackHandler showPreview(FragmentActivity activity, int containerId, ArrayList<ImageItem> items, int position) {
        BackHandler preview = BackHandler.newInstance(items, position);
        activity.getSupportFragmentManager().beginTransaction().add(containerId, preview, TAG).commit();
        return preview;
    }

    /** Shows the shop's pager over the items, opened at position. */
    public static void show(FragmentActivity activity, int containerId, List<StickerItem> items, int position, boolean isFrame) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, ThumbnailPreviewFragment.newInstance(items, position, isFrame), TAG).commitAllowingStateLoss();
    }
}
