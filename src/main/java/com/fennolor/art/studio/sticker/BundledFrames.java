package com.fennolor.art.studio.sticker;

import android.content.Context;

import cas.chinese.tattoo.photo.editor.R;

/**
 * The frame groups that ship with the app: row i of getStickerIds is the group titled by entry i.
 */
public class BundledFrames {

    public static int[][] getStickerIds() {
        return new int[][]{{R.drawable.frame_bundled_1, R.drawable.frame_bundled_2}};
    }

    public static StickerEntry[] getEntries(Context context) {
        return new StickerEntry[]{new StickerEntry(context.getString(R.string.frame_group_borders))};
    }
}
