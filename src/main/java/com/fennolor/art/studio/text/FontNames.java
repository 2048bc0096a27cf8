package com.fennolor.art.studio.text;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import cas.chinese.tattoo.photo.editor.R;

/**
 * The editor's text-sticker manager. It opens TextStickerFragment to write a new text sticker or
 * edit one, puts the written text on the sticker container as a TextStickerView, and keeps the
 * text stickers across the activity's recreation. It also holds the font list and draws a text
 * sticker's text.
 */
public class FontNames {

	/** The font files in assets/fonts/. */
	public static String[] FONT_NAMES = {"DejaVuSans.ttf", "DejaVuSerif.ttf", "DejaVuSansMono.ttf"};

	static final String TAG = "text_sticker_fragment";
	static final String KEY_STICKERS = "text_stickers";
	/** Argument of the fragment: the place among the text stickers of the one it edits, -1 for a new one. */
	static final String KEY_INDEX = "text_index";

	public void addTextSticker(FragmentActivity activity, FrameLayout container, int containerId) {
		openFragment(activity, container, containerId, -1);
	}

	void openFragment(FragmentActivity activity, FrameLayout container, int containerId, int index) {
		Bundle arguments = new Bundle();
		arguments.putInt(KEY_INDEX, index);
		if (index >= 0)
			arguments.putSerializable("text_data", textViews(container).get(index).getTextData());
		TextStickerFragment fragment = new TextStickerFragment();
		fragment.setArguments(arguments);
		listen(activity, container, containerId, fragment);
		activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment, TAG).commit();
	}

	/** On OK the fragment's text becomes a new sticker or replaces the edited one's, and the fragment closes. */
	void listen(final FragmentActivity activity, final FrameLayout container, final int containerId,
			final TextStickerFragment fragment) {
		fragment.setSubmitListener(new TextStickerFragment.TextSubmitListener() {
			@Override
			public void onTextSubmitted(TextStickerData textData) {
				int index = fragment.getArguments().getInt(KEY_INDEX);
				if (index >= 0)
					textViews(container).get(index).setTextData(textData);
				else
					addView(activity, container, containerId, textData);
				activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			}
		});
	}

	void addView(final FragmentActivity activity, final FrameLayout container, final int containerId,
			TextStickerData textData) {
		TextStickerView view = new TextStickerView(activity, textData,
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text),
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFragment(activity, container, containerId, textViews(container).indexOf(v));
			}
		});
		container.addView(view);
	}

	static ArrayList<TextStickerView> textViews(FrameLayout container) {
		ArrayList<TextStickerView> views = new ArrayList<TextStickerView>();
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof TextStickerView)
				views.add((TextStickerView) container.getChildAt(i));
		}
		return views;
	}

	/**
	 * After recreation the fragment manager brings back an open text fragment, but not its
	 * listener: hooks it up again. The stickers themselves come back in restoreState.
	 */
	public void restoreStickers(FragmentActivity activity, FrameLayout container, int containerId) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment != null)
			listen(activity, container, containerId, (TextStickerFragment) fragment);
	}

	/** Saves the text stickers' data; the editor passes null as the last argument, which is not read. */
	public void saveState(Bundle state, FrameLayout container, Object unused) {
		ArrayList<TextStickerData> stickers = new ArrayList<TextStickerData>();
		for (TextStickerView view : textViews(container))
			stickers.add(view.getTextData());
		state.putSerializable(KEY_STICKERS, stickers);
	}

	/** Puts the saved text stickers back on the container; the last argument is not read. */
	@SuppressWarnings("unchecked")
	public void restoreState(FragmentActivity activity, Bundle state, FrameLayout container, int containerId,
			Object unused) {
		ArrayList<TextStickerData> stickers = (ArrayList<TextStickerData>) state.getSerializable(KEY_STICKERS);
		if (stickers == null)
			return;
		for (TextStickerData textData : stickers) {
			if (textData.getFontName() != null)
				textData.setFontName(textData.getFontName(), activity);
			addView(activity, container, containerId, textData);
		}
	}

	/** Closes the text fragment when it is open. */
	public boolean handleBack(FragmentActivity activity) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment == null || !fragment.isVisible())
			return false;
		activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		return true;
	}

	/** Text stickers open no dialog besides the text fragment, which handleBack closes. */
	public boolean closeDialog(FragmentActivity activity) {
		return false;
	}

	/** Deselects the selected stickers; true when there was one. */
	public static boolean hasSelection(FrameLayout container) {
		boolean selected = false;
		for (int i = 0; i < container.getChildCount(); i++) {
			DecorateView view = (DecorateView) container.getChildAt(i);
			if (view.isStickerSelected()) {
				view.setStickerSelected(false);
				selected = true;
			}
		}
		return selected;
	}

	/** Draws the background and the text with its top-left corner at the sticker's x, y. */
	public static void drawText(Canvas canvas, TextStickerData textData, int screenWidth) {
		StaticLayout layout = layout(textData, screenWidth);
		Paint background = new Paint();
		background.setColor(textData.getBackgroundColor());
		canvas.save();
		canvas.translate(textData.x, textData.y);
		canvas.drawRect(0, 0, layout.getWidth(), layout.getHeight(), background);
		layout.draw(canvas);
		canvas.restore();
	}

	/** The text in lines as wide as the widest, at most screenWidth, aligned as the paint says. */
	static StaticLayout layout(TextStickerData textData, int screenWidth) {
		TextPaint paint = new TextPaint(textData.paint);
		paint.setTextAlign(Paint.Align.LEFT);
		int width = (int) Math.min(Math.ceil(Layout.getDesiredWidth(textData.text, paint)), screenWidth);
		Layout.Alignment[] alignments = {Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_CENTER,
				Layout.Alignment.ALIGN_OPPOSITE};
		return new StaticLayout(textData.text, paint, width,
				alignments[TextAlignHelper.alignmentOf(textData.paint)], 1, 0, false);
	}
}
