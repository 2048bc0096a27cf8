package com.fennolor.art.studio.helper;

import android.support.v4.app.FragmentActivity;

import com.fennolor.art.studio.collection.PreviewFragment;

/**
 * Adds a preview over its host's container under one tag, and finds it again for back handling.
 */
public class PreviewLauncher {
    static final String TAG = "preview";

    public static PreviewFragment findPreview(FragmentActivity activity) {
        return (PreviewFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }
}
