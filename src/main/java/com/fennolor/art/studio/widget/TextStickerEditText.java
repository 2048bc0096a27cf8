package com.fennolor.art.studio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The field in which a text sticker's text is typed (layout fragment_canvas_texview).
 */
public class TextStickerEditText extends EditText {

	public TextStickerEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
