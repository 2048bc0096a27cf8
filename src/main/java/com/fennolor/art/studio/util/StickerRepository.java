package com.fennolor.art.studio.util;

import com.fennolor.art.studio.model.StickerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's catalog, loaded from the server at start; null until it is loaded.
 */
public class StickerRepository {
    public static StickerRepository data;

    final List<StickerItem> frames = new ArrayList<>();
    final List<StickerItem> stickers = new ArrayList<>();
    final List<String> frameCategories = new ArrayList<>();
    final List<String> stickerCategories = new ArrayList<>();

    public List<StickerItem> getFrames() {
        return frames;
    }

    public List<StickerItem> getStickers() {
        return stickers;
    }

    public List<String> getFrameCategories() {
        return frameCategories;
    }

    public List<String> getStickerCategories() {
        return stickerCategories;
    }
}
