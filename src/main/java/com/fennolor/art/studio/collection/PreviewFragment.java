package com.fennolor.art.studio.collection;

import android.support.v4.app.Fragment;

/**
 * A full-screen preview laid over its host: the collection's image pager or the shop's thumbnail
 * pager. PreviewLauncher adds it and finds it again.
 */
public abstract class PreviewFragment extends Fragment {

    public boolean isShowing() {
        return isAdded() && !isHidden();
    }

    public abstract void close();
}
