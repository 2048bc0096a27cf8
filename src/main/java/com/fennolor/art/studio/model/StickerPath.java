package com.fennolor.art.studio.model;

/**
 * Where a sticker tab's stickers come from: a downloaded pack's folder, or a bundled id list.
 */
public class StickerPath {
    String directory;
    int[] stickerIds;

    public StickerPath(String directory) {
        this.directory = directory;
    }

    public StickerPath(int[] stickerIds) {
        this.stickerIds = stickerIds;
    }

    public String getDirectory() {
        return directory;
    }

    public int[] getStickerIds() {
        return stickerIds;
    }
}
