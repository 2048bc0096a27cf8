package com.fennolor.art.studio.model;

/**
 * Implemented by the activity that hosts the sticker lists: the editor puts a chosen sticker on
 * the photo, the shop previews, downloads or uses it.
 */
public interface StickerListener {
    void onStickerSelected(StickerItem item, int position);

    void onStickerDownloaded(int position);

    void onStickerRemoved(String name);
}
