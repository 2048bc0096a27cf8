/*
 * Shows colour swatches in a grid. The adapter copies the given colours into its own list. For
 * each position, getView reuses or creates a plain View, sizes it as a square from a dimension
 * resource and fills it with that colour.
 */
package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import cas.chinese.tattoo.photo.editor.R;

/**
 * A grid of colour swatches; its items are the colours as Integers.
 */
public class ColorAdapter extends ArrayAdapter<Integer> {

	static final Integer[] TEXT_COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA, Color.GRAY};

	public ColorAdapter(Context context, Integer[] colors) {
		// The ArrayList copy is needed because the list from Arrays.asList has a fixed size, and
		// insert would throw on it.
		super(context, 0, new ArrayList<Integer>(Arrays.asList(colors)));
	}

	/** The text colours, the given one first. */
	public ColorAdapter(Context context, int firstColor) {
		this(context, TEXT_COLORS);
		insert(firstColor, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : new View(getContext());
		int size = getContext().getResources().getDimensionPixelSize(R.dimen.text_lib_grid_item_size);
		view.setLayoutParams(new AbsListView.LayoutParams(size, size));
		view.setBackgroundColor(getItem(position));
		return view;
	}
}
