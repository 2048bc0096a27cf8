package com.fennolor.art.studio.sticker;

/**
 * A bundled sticker or frame group as its tab shows it.
 */
public class StickerEntry {
    public String title;

    public StickerEntry(String title) {
        this.title = title;
    }
}
