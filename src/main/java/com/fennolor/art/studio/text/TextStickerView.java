package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.StaticLayout;

/**
 * A text sticker on the photo, drawn as the saved image draws it (FontNames.drawText). A tap on it
 * while selected is a click, which FontNames answers by opening it for editing.
 */
public class TextStickerView extends DecorateView {

	TextStickerData textData;

	public TextStickerView(Context context, TextStickerData textData, Bitmap removeIcon, Bitmap scaleIcon) {
		super(context, removeIcon, scaleIcon);
		this.textData = textData;
	}

	public TextStickerData getTextData() {
		return textData;
	}

	void setTextData(TextStickerData textData) {
		this.textData = textData;
		invalidate();
	}

	@Override
	public DecorateData getData() {
		return textData;
	}

	@Override
	protected RectF getContentBounds() {
		StaticLayout layout = FontNames.layout(textData, getResources().getDisplayMetrics().widthPixels);
		return new RectF(textData.x, textData.y, textData.x + layout.getWidth(), textData.y + layout.getHeight());
	}

	@Override
	protected void drawContent(Canvas canvas) {
		FontNames.drawText(canvas, textData, getResources().getDisplayMetrics().widthPixels);
	}

	@Override
	protected void onTap() {
		performClick();
	}
}
