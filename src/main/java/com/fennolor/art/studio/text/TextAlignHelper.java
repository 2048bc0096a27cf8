package com.fennolor.art.studio.text;

import android.graphics.Paint;

/**
 * Reads a text sticker's alignment back from its paint.
 */
public class TextAlignHelper {

	/** 0 left, 1 centre, 2 right. */
	public static int alignmentOf(Paint paint) {
		return paint.getTextAlign().ordinal();
	}
}
