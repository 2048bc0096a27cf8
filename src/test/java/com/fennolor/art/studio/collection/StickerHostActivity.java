package com.fennolor.art.studio.collection;

import android.support.v4.app.FragmentActivity;

import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.model.StickerListener;

import java.util.ArrayList;
import java.util.List;

/** A plain host for the sticker panel that records the stickers handed to it. */
public class StickerHostActivity extends FragmentActivity implements StickerListener {
    final List<StickerItem> selected = new ArrayList<>();

    public void onStickerSelected(StickerItem item, int position) {
        selected.add(item);
    }

    public void onStickerDownloaded(int position) {
    }

    public void onStickerRemoved(String name) {
    }
}
