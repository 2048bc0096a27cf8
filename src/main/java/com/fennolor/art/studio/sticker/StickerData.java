package com.fennolor.art.studio.sticker;

import com.fennolor.art.studio.text.DecorateData;

/**
 * The placement of an image sticker: its matrix, and where its image's top-left lies before it.
 */
public class StickerData extends DecorateData {
    public float posX;
    public float posY;
}
