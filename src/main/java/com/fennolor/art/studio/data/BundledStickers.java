package com.fennolor.art.studio.data;

import android.content.Context;

import com.fennolor.art.studio.sticker.StickerEntry;

import cas.chinese.tattoo.photo.editor.R;

/**
 * The sticker groups that ship with the app: row i of getStickerIds is the group titled by entry i.
 */
public class BundledStickers {

    public static int[][] getStickerIds() {
        return new int[][]{
                {R.drawable.sticker_shapes_1, R.drawable.sticker_shapes_2, R.drawable.sticker_shapes_3},
                {R.drawable.sticker_dots_1, R.drawable.sticker_dots_2, R.drawable.sticker_dots_3}};
    }

    public static StickerEntry[] getEntries(Context context) {
        return new StickerEntry[]{
                new StickerEntry(context.getString(R.string.sticker_group_shapes)),
                new StickerEntry(context.getString(R.string.sticker_group_dots))};
    }
}
