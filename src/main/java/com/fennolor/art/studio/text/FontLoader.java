package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads a font of FontNames.FONT_NAMES from assets/fonts/.
 */
public class FontLoader {

	/** Null when the font cannot be loaded. */
	public static Typeface loadTypeface(Context context, String name) {
		try {
			return Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
