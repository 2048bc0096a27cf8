/*
 * Lists font file names. getView lets ArrayAdapter build or reuse the row from the given layout
 * resource, which has to be a TextView, and then sets the typeface loaded for that name.
 */
package com.fennolor.art.studio.text;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The font grid of TextStickerFragment: each font's name written in that font.
 */
public class FontAdapter extends ArrayAdapter<String> {

	List<String> items;

	public FontAdapter(Context context, int resource, String[] names) {
		this(context, resource, new ArrayList<String>(Arrays.asList(names)));
	}

	private FontAdapter(Context context, int resource, List<String> items) {
		super(context, resource, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		// Each call loads the font from assets again, every time a row is shown.
		view.setTypeface(FontLoader.loadTypeface(getContext(), getItem(position)));
		return view;
	}
}
