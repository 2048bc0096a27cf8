/*
 * Runs the editor for one text sticker and works on a private TextStickerData copy held in
 * textData. onCreateView builds the toolbar, edit field, font grid, two color grids and two
 * opacity seek bars. When the arguments bundle is present, it fills that copy from its "text_data"
 * entry or from a default. Each control writes its change into textData and mirrors it on the edit
 * field; the ok button hands textData to the listener given to setSubmitListener. The listeners
 * and showPanel use views assigned in onCreateView, so they only work after it has run.
 */
package com.fennolor.art.studio.text;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.widget.TextStickerEditText;

public class TextStickerFragment extends Fragment {

	TextSubmitListener submitListener;
	/**
	 * These tab numbers are also indexes into toolbarButtons, matching the order onCreateView
	 * fills it: keyboard 0, font 1, color 2, background color 3.
	 */
	int tabBackgroundColor = 3;
	int tabColor = 2;
	int tabFont = 1;
	int tabKeyboard = 0;
	/**
	 * Holds 0 for left, 1 for center or 2 for right, as applyAlignment reads it. The align button
	 * adds one and takes the result mod 3, so 2 becomes 3 and then 0, which cycles back to left.
	 */
	int alignment = 0;
	View backgroundColorContainer;
	FontAdapter fontAdapter;
	TextStickerEditText editText;
	GridView backgroundColorGrid;
	GridView colorGrid;
	GridView fontGrid;
	Activity activity;
	ImageView keyboardButton,fontButton,
			colorButton,bgColorButton,alignButton,okButton;
	OnClickListener toolbarClickListener = new ToolbarClickListener();
	OnSeekBarChangeListener opacityListener = new OpacityChangeListener();
	TextStickerData textData;
	View colorContainer;
	/**
	 * Holds only the four panel buttons, so the align and ok buttons are never highlighted.
	 */
	View[] toolbarButtons = new View[4];

	/**
	 * Resets all four buttons to the selector drawable and then paints the chosen one with the
	 * pressed color. selected must be 0 to 3, and every slot must already be filled by
	 * onCreateView.
	 */
	void selectToolbarButton(int selected) {
		if (toolbarButtons != null) {
			for (View b : toolbarButtons) {
				b.setBackgroundResource(R.drawable.text_lib_toolbar_button_selector);
			}
			toolbarButtons[selected].setBackgroundResource(R.color.text_toolbar_button_bg_pressed);
		}
	}

	public void setSubmitListener(TextSubmitListener listener) {
		submitListener = listener;
	}

	public interface TextSubmitListener {
		public void onTextSubmitted(TextStickerData textData);
	}

	/**
	 * Dispatches on the clicked view's id. The font, color and background buttons hide the soft
	 * keyboard before showing their grid, so the grid is not covered.
	 */
	class ToolbarClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.text_lib_font) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				showPanel(tabFont);
			} else if (id == R.id.text_lib_keyboard) {
				showPanel(tabKeyboard);
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard's state, so a keyboard that is already open
				// may close here.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);

			} else if (id == R.id.text_lib_color) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				showPanel(tabColor);
			} else if (id == R.id.text_lib_bg_color) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				showPanel(tabBackgroundColor);
			} else if (id == R.id.text_lib_align) {
				alignment++;
				applyAlignment(alignment % 3);
			} else if (id == R.id.text_lib_ok) {
				// TextChangeListener stores "Preview Text" whenever the field is empty, so this
				// guard rejects an empty field. It also rejects any text equal to that
				// placeholder, ignoring case, and shows a centred toast instead of submitting.
				String text = textData.text;
				if (text.compareToIgnoreCase("Preview Text") == 0
						|| text.length() == 0) {
					// empty text
					if (activity == null)
						activity = getActivity();
					Toast t = Toast	.makeText(activity,
									getString(R.string.canvas_text_enter_text),Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER,t.getXOffset()/2,t.getYOffset()/2);
					t.show();
					return;
				}
				if (text.length() == 0) {
					textData.text = "Preview Text";
				} else {
					// compose text
					textData.text = text;
				}
				// The listener is optional; the keyboard is hidden after submitting either way.
				if (submitListener != null) {
					submitListener.onTextSubmitted(textData);
				}

				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The keyboard is forced up only when the fragment is already visible, and an implicit
		// show is then requested for the edit field.
		if (isVisible()) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);

			imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The field gets focus back on every resume so typing goes to it.
		editText.requestFocus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_canvas_texview, parent,
				false);

		activity = getActivity();
		SeekBar opacityColor = (SeekBar) v
				.findViewById(R.id.seekbar_text_color_opacity);
		opacityColor.setOnSeekBarChangeListener(opacityListener);

		SeekBar opacityBG = (SeekBar) v
				.findViewById(R.id.seekbar_text_background_color_opacity);
		opacityBG.setOnSeekBarChangeListener(opacityListener);

		keyboardButton = (ImageView) v.findViewById(R.id.text_lib_keyboard);
		fontButton = (ImageView) v.findViewById(R.id.text_lib_font);
		colorButton = (ImageView) v.findViewById(R.id.text_lib_color);
		bgColorButton = (ImageView) v.findViewById(R.id.text_lib_bg_color);
		alignButton = (ImageView) v.findViewById(R.id.text_lib_align);
		okButton = (ImageView) v.findViewById(R.id.text_lib_ok);

		toolbarButtons[0] = keyboardButton;
		toolbarButtons[1] = fontButton;
		toolbarButtons[2] = colorButton;
		toolbarButtons[3] = bgColorButton;

		keyboardButton.setOnClickListener(toolbarClickListener);
		fontButton.setOnClickListener(toolbarClickListener);
		colorButton.setOnClickListener(toolbarClickListener);
		bgColorButton.setOnClickListener(toolbarClickListener);
		alignButton.setOnClickListener(toolbarClickListener);
		okButton.setOnClickListener(toolbarClickListener);

		editText = (TextStickerEditText) v.findViewById(R.id.text_lib_edittext);
		// Keeps the existing input type and adds flags that turn off suggestions.
		editText.setInputType(editText.getInputType()
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_FILTER);

		// Get argument and copy data
		Bundle argument = getArguments();
		if (argument != null) {
			TextStickerData sent = (TextStickerData) argument
					.getSerializable("text_data");
			// A missing entry means a new sticker. It is placed so the placeholder would be
			// centred across the screen and a third of the way down. For example, a width of 1080
			// and a measured width of 301 give x = 540 - 150 = 390, because bounds.width()/2 is
			// integer division.
			if (sent == null) {
				// new
				TextStickerData defaultTextData = new TextStickerData(
						activity.getResources()
								.getDimension(R.dimen.myFontSize));
				float width = getResources()
						.getDisplayMetrics().widthPixels;
				float height = getResources()
						.getDisplayMetrics().heightPixels;
				Rect bounds = new Rect();
				defaultTextData.paint.getTextBounds("Preview Text", 0,
						"Preview Text".length(), bounds);
				defaultTextData.x = width / 2 - bounds.width() / 2;
				defaultTextData.y = height / 3;
				editText.setText("");
				textData = new TextStickerData();
				textData.copyFrom(defaultTextData);
			} else {
				// Edits go into a new object filled by copyFrom, not into the sent instance. A
				// placeholder text is left out of the field so the field starts empty.
				textData = new TextStickerData();
				textData.copyFrom(sent);
				if (textData.text.equals("Preview Text") == false) {
					editText.setText(textData.text, TextView.BufferType.EDITABLE);
				}
				applyAlignment(TextAlignHelper.alignmentOf(textData.paint));
				editText.setTextColor(textData.paint.getColor());
				if (textData.getFontName() != null) {
					textData.setFontName(textData.getFontName(), activity);
					Typeface temp = FontLoader.loadTypeface(activity, textData.getFontName());
					if (temp != null) {
						editText.setTypeface(temp);
					}
				}

				// The seek bar listeners are already attached, so changing their progress here
				// also runs OpacityChangeListener and writes the alphas back into textData and the
				// field.
				opacityBG.setProgress(textData.getBackgroundAlpha());
				opacityColor.setProgress(textData.paint.getAlpha());
				editText.setBackgroundColor(textData.getBackgroundColor());

			}
		}

		colorContainer = v
				.findViewById(R.id.gridViewColorContainer);
		backgroundColorContainer = v
				.findViewById(R.id.gridViewBackgroundColorContainer);

		fontGrid = (GridView) v.findViewById(R.id.gridview_font);
		fontAdapter = new FontAdapter(activity, R.layout.item_row_text_sticker,
				FontNames.FONT_NAMES);
		fontGrid.setAdapter(fontAdapter);
		fontGrid.setOnItemClickListener(new FontItemClickListener());
		// resize the container to the height hidden by the soft keyboard
		final RelativeLayout container = (RelativeLayout) v
				.findViewById(R.id.text_lib_container);
		final RelativeLayout mainLayout = (RelativeLayout) v
				.findViewById(R.id.text_lib_main_layout);
		ViewTreeObserver observer = mainLayout.getViewTreeObserver();
		// Estimates the keyboard height as the layout's height minus the visible window frame. For
		// example, 1800 - 1100 gives 700, and the panel container is sized to match. Heights of
		// 150 or less are ignored, so the container keeps its last height when the keyboard
		// closes. Comparing first avoids calling requestLayout on every layout pass.
		observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int totalHeight = mainLayout.getHeight();
				Rect rect = new Rect();
				mainLayout.getWindowVisibleDisplayFrame(rect);
				int visibleHeight = rect.bottom - rect.top;
				int keyboardHeight = totalHeight - visibleHeight;
				if (keyboardHeight > 150) {
					if (container.getLayoutParams().height != keyboardHeight) {
						container.getLayoutParams().height = keyboardHeight;
						container.requestLayout();
					}
				}
			}
		});
		editText.requestFocus();

		// The watcher is attached after the setText calls above, so those calls do not overwrite
		// textData.text.
		editText.addTextChangedListener(new TextChangeListener());
		editText.setFocusableInTouchMode(true);
		editText.setOnTouchListener(new EditTouchListener());

		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(editText, 0);
		backgroundColorGrid = (GridView) v
				.findViewById(R.id.gridViewBackgroundColor);

		backgroundColorGrid.setAdapter(new ColorAdapter(activity,
				TextStickerData.BACKGROUND_COLORS));
		backgroundColorGrid
				.setOnItemClickListener(new BackgroundColorItemClickListener());

		colorGrid = (GridView) v.findViewById(R.id.gridViewColor);
		colorGrid.setAdapter(new ColorAdapter(activity, Color.WHITE));
		colorGrid.setOnItemClickListener(new ColorItemClickListener());

		return v;
	}

	/**
	 * The clicked item is an Integer color. It is passed through textData.getTextColor, and the
	 * result becomes the field's text color.
	 */
	class ColorItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			editText.setTextColor(textData
					.getTextColor((Integer) colorGrid
							.getItemAtPosition(position)));
		}
	}

	/**
	 * Stores the picked color in textData first, then reads it back so the field shows exactly
	 * what textData holds.
	 */
	class BackgroundColorItemClickListener implements
			OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			textData.setBackgroundColor((Integer) backgroundColorGrid
					.getItemAtPosition(position));
			editText.setBackgroundColor(textData.getBackgroundColor());

		}
	}

	/**
	 * On finger lift it switches back to the keyboard tab. Returning false lets the EditText still
	 * handle the touch for the cursor and keyboard.
	 */
	class EditTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				showPanel(tabKeyboard);
			}
			return false;
		}
	}

	/**
	 * The typeface is applied only when it loads, but the font name is stored in textData either
	 * way.
	 */
	class FontItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Typeface temp = FontLoader.loadTypeface(activity, FontNames.FONT_NAMES[position]);
			if (temp != null) {
				editText.setTypeface(temp);
			}
			textData.setFontName(FontNames.FONT_NAMES[position], activity);
		}
	}

	/**
	 * Clears the font adapter's item list before the view is torn down; after this,
	 * fontAdapter.items is null.
	 */
	@Override
	public void onDestroyView() {
		if (fontAdapter != null) {
			if (fontAdapter.items != null) {
				int size = fontAdapter.items.size();
				for (int i = 0; i < size; i++) {
					fontAdapter.items.set(i, null);
				}
			}
			fontAdapter.items = null;
		}
		super.onDestroyView();
	}

	/**
	 * One instance serves both seek bars and tells them apart by id. Progress outside 0 to 255 is
	 * ignored. For the text, the alpha goes into the paint and the paint's full color is copied to
	 * the field.
	 */
	class OpacityChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			int id = seekBar.getId();
			if (id == R.id.seekbar_text_color_opacity) {
				if (progress >= 0 && progress <= 255) {
					textData.paint.setAlpha(progress);
					editText.setTextColor(textData.paint.getColor());
				}
			} else if (id == R.id.seekbar_text_background_color_opacity) {
				if (progress >= 0 && progress <= 255) {
					textData.setBackgroundAlpha(progress);
					editText.setBackgroundColor(textData.getBackgroundColor());
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	/**
	 * After any edit, textData.text holds the field's text, or "Preview Text" when the field is
	 * empty, so it is never empty.
	 */
	class TextChangeListener implements TextWatcher {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String text = "Preview Text";
			if (s.toString().compareToIgnoreCase("") != 0) {
				text = s.toString();
			}
			textData.text = text;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {

		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Shows at most one of the three panels; the keyboard tab hides all three. A value that
	 * matches no tab changes nothing.
	 */
	void showPanel(int panel) {
		if (panel == tabKeyboard) {

			fontGrid.setVisibility(View.GONE);
			colorContainer.setVisibility(View.GONE);
			backgroundColorContainer.setVisibility(View.GONE);
			selectToolbarButton(tabKeyboard);
		} else if (panel == tabFont) {

			fontGrid.setVisibility(View.VISIBLE);
			colorContainer.setVisibility(View.GONE);
			backgroundColorContainer.setVisibility(View.GONE);
			selectToolbarButton(tabFont);

		} else if (panel == tabColor) {

			fontGrid.setVisibility(View.GONE);
			colorContainer.setVisibility(View.VISIBLE);
			backgroundColorContainer.setVisibility(View.GONE);
			selectToolbarButton(tabColor);

		} else if (panel == tabBackgroundColor) {
			fontGrid.setVisibility(View.GONE);
			colorContainer.setVisibility(View.GONE);
			backgroundColorContainer.setVisibility(View.VISIBLE);
			selectToolbarButton(tabBackgroundColor);

		}

	}

	/**
	 * Maps 0, 1 and 2 to left, center and right for the field's gravity, the paint's text
	 * alignment and the align button's icon. Any other value falls back to left but is still
	 * stored in alignment.
	 */
	void applyAlignment(int align) {
		alignment = align;
		Paint.Align paintAlign = Paint.Align.LEFT;
		int resId = R.drawable.ic_text_lib_align_left;
		int gravity = Gravity.LEFT;
		if (align == 1) {
			paintAlign = Paint.Align.CENTER;
			gravity = Gravity.CENTER;
			resId = R.drawable.ic_text_lib_align_center;
		}
		if (align == 2) {
			paintAlign = Paint.Align.RIGHT;
			gravity = Gravity.RIGHT;
			resId = R.drawable.ic_text_lib_align_right;
		}

		editText.setGravity(gravity);
		textData.paint.setTextAlign(paintAlign);
		alignButton.setImageResource(resId);
	}

}
