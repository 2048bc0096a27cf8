package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A text sticker: its text, paint (colour with the text opacity, size, alignment, font), top-left
 * position, background colour and background opacity, and (DecorateData) its placement on the
 * photo. The paint is saved as its colour, size and alignment; the font comes back from its name
 * through setFontName.
 */
public class TextStickerData extends DecorateData {

	public static final Integer[] BACKGROUND_COLORS = {Color.TRANSPARENT, Color.WHITE, Color.BLACK,
			Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};

	public transient Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public float x, y;
	public String text = "Preview Text";
	String fontName;
	int backgroundColor = Color.TRANSPARENT;
	int backgroundAlpha = 255;

	public TextStickerData() {
		paint.setColor(Color.WHITE);
	}

	public TextStickerData(float textSize) {
		this();
		paint.setTextSize(textSize);
	}

	public void copyFrom(TextStickerData data) {
		paint = new Paint(data.paint);
		x = data.x;
		y = data.y;
		text = data.text;
		fontName = data.fontName;
		backgroundColor = data.backgroundColor;
		backgroundAlpha = data.backgroundAlpha;
		setMatrix(data.matrix);
		restoreMatrix = data.restoreMatrix;
		transform = data.transform;
	}

	public String getFontName() {
		return fontName;
	}

	/** Keeps the name; the paint takes the font when it loads. */
	public void setFontName(String name, Context context) {
		fontName = name;
		Typeface typeface = FontLoader.loadTypeface(context, name);
		if (typeface != null)
			paint.setTypeface(typeface);
	}

	/** Sets the text colour, keeping the text opacity, and returns the paint's colour. */
	public int getTextColor(int color) {
		paint.setColor(color & 0xFFFFFF | paint.getAlpha() << 24);
		return paint.getColor();
	}

	public int getBackgroundAlpha() {
		return backgroundAlpha;
	}

	public void setBackgroundAlpha(int alpha) {
		backgroundAlpha = alpha;
	}

	/** The background colour with the background opacity applied. */
	public int getBackgroundColor() {
		return Color.argb(Color.alpha(backgroundColor) * backgroundAlpha / 255, Color.red(backgroundColor),
				Color.green(backgroundColor), Color.blue(backgroundColor));
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/** True while the sticker has not been moved from where it was written. */
	public boolean isDefaultPosition() {
		return getMatrix().isIdentity();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(paint.getColor());
		out.writeFloat(paint.getTextSize());
		out.writeInt(TextAlignHelper.alignmentOf(paint));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(in.readInt());
		paint.setTextSize(in.readFloat());
		paint.setTextAlign(Paint.Align.values()[in.readInt()]);
	}
}
