/*
 * Edits one photo loaded from the path in the launching intent, optionally placing it inside a
 * chosen frame, and saves the result as an image file. The activity owns the bitmaps
 * (sourceBitmap, filteredBitmap, frameBitmap, overlayBitmap), the frameMatrix and frameIndex. The
 * inner FrameEditorView reads and changes these fields directly to lay out, draw and save the
 * picture. Tabs in a ViewFlipper open tools that feed back into that state: patterns reach
 * setFrame through PatternListener, seek bars change paint alpha or blur, and filters arrive
 * through FilterFragment2's callback. Stickers live in stickerContainer and are re-placed from the
 * frame matrix after every transform. SaveTask renders through saveToFile, then finishes, shares
 * or opens the save screen.
 */
package com.fennolor.art.studio.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.adapter.pattern.PatternAdapter;
import com.fennolor.art.studio.util.FileUtils;
import com.fennolor.art.studio.common.PurchaseUtils;
import com.fennolor.art.studio.util.StickerRepository;
import com.fennolor.art.studio.crop.CropFragment;
import com.fennolor.art.studio.collection.FilterFragment2;
import com.fennolor.art.studio.collection.StickerFrameFragment;
import com.fennolor.art.studio.sticker.StickerData;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.model.StickerListener;
import com.fennolor.art.studio.sticker.StickerMenu;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.task.BackgroundTask;
import com.fennolor.art.studio.text.DecorateData;
import com.fennolor.art.studio.text.DecorateView;
import com.fennolor.art.studio.text.FontNames;
import com.fennolor.art.studio.text.StickerMatrix;
import com.fennolor.art.studio.text.TextStickerData;
import com.fennolor.art.studio.text.TextStickerView;
import com.fennolor.art.studio.helper.AdConfig;
import com.fennolor.art.studio.helper.ads.AdLoader;
import com.fennolor.art.studio.helper.FilterParams;
import com.fennolor.art.studio.util.image.ImageLoader;
import com.fennolor.art.studio.widget.RotationHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FrameEditorActivity extends FragmentActivity implements StickerListener {
	protected static final String TAG = FrameEditorActivity.class.getSimpleName();

	/**
	 * Unselected tab icons, indexed like tabButtons 0..4; highlightTab puts one back on the tab
	 * that loses the selection.
	 */
	private static final int[] pinkTabIcons = {
			R.drawable.ic_frame_pink,
			R.drawable.ic_tool_pink,
			R.drawable.ic_sticker_pink,
			R.drawable.ic_blend_pink,
			R.drawable.ic_blur_pink,
	};
	/**
	 * Selected tab icons, same order as pinkTabIcons, drawn white on the red_main background.
	 */
	private static final int[] whiteTabIcons = {
			R.drawable.ic_frame_white,
			R.drawable.ic_tool_white,
			R.drawable.ic_sticker_white,
			R.drawable.ic_blend_white,
			R.drawable.ic_blur_white,
	};

	/**
	 * tabCount sizes tabButtons; closedPanel is the ViewFlipper child index shown when no tool
	 * panel is open, and showPanel accepts it as a panel number.
	 */
	private final int tabCount = 5, closedPanel = 6;
	private final String shopFragmentTag = "ShopFragmentTab";
	/**
	 * shopRequestCode and patternRequestCode tell onActivityResult which ShopActivity launch
	 * (stickers or frames) is returning.
	 */
	private final int shopRequestCode = 2311;
	private final int patternRequestCode = 2312;
	/**
	 * Default only; onCreate overwrites it with the MAX_SIZE extra before passing it to
	 * ImageLoader.load.
	 */
	int maxSize = 600;
	/**
	 * Opaque black mask the size of the frame, built by createBlackBitmap; drawContent draws it
	 * first so the photo, painted with SRC_IN, only shows inside the frame rectangle.
	 */
	Bitmap overlayBitmap;
	/**
	 * The selected frame image, drawn last on top of the photo through displayMatrix; setFrame
	 * recycles the previous one when replacing it.
	 */
	Bitmap frameBitmap;
	/**
	 * The photo being edited; cropBitmap replaces it with a cut copy, and the blur is always
	 * computed from it.
	 */
	Bitmap sourceBitmap;
	/**
	 * Result of the filter fragment or of setBlurRadius; drawing and cropping use it instead of
	 * sourceBitmap while filterMode is 0 or 2.
	 */
	Bitmap filteredBitmap;
	/**
	 * removeIcon and scaleIcon are decoded once, on the first sticker, and the same two bitmaps
	 * are handed to every StickerView.
	 */
	Bitmap removeIcon;
	Bitmap scaleIcon;
	FragmentActivity selfRef = this;
	/**
	 * Id of the tab button whose panel is open; myClickHandler closes the panel when that same
	 * button is tapped again and then stores -1.
	 */
	private int selectedButtonId;
	ViewFlipper viewFlipper;
	private Animation slideInLeft;
	private Animation slideOutLeft;
	private Animation slideInRight;
	private Animation slideOutRight;
	private StickerFrameFragment shopFragment;
	private RecyclerView patternRecycler, colorRecycler;
	FrameLayout stickerContainer;
	Context context = this;
	FrameEditorView editorView;

	FontNames stickerManager;
	StickerMenu stickerMenu;
	/**
	 * drawContent and showCropFragment use filteredBitmap only when this is 0 or 2.
	 */
	int filterMode = 2;

	final int fixedOne = 1;
	/**
	 * Maps sourceBitmap pixels to view coordinates; built in resetMatrix and then changed in place
	 * by dragging, pinching, rotating and applyTransform.
	 */
	Matrix frameMatrix;
	/**
	 * buildFrameMatrix writes into combinedMatrix on every call and resets offsetMatrix to
	 * identity first.
	 */
	Matrix combinedMatrix = new Matrix();
	Matrix offsetMatrix = new Matrix();
	/**
	 * Places frameBitmap on screen: scale by fitScale, then move to offsetX, offsetY.
	 */
	Matrix displayMatrix;
	/**
	 * Places overlayBitmap with the same scale and offset as displayMatrix, so mask and frame
	 * cover the same rectangle.
	 */
	Matrix overlayMatrix;
	/**
	 * Filled in onCreate before FrameEditorView is built, because its constructor and resetMatrix
	 * size everything from them.
	 */
	int screenHeight = 0, screenWidth = 0;
	/**
	 * Zero until the footer has been laid out; resetMatrix then uses the header_height dimension
	 * in its place.
	 */
	private int footerHeight;
	/**
	 * Height in pixels of a smart banner; set even for purchasers, so the fit always leaves that
	 * space.
	 */
	private float adHeight;
	private InterstitialAd interstitialAd;
	/**
	 * -1 means no frame: the photo is drawn alone and touches are not handled; setFrame stores a
	 * value of 0 or more when both frame bitmaps are present.
	 */
	int frameIndex = -1;
	private int unused = -1;
	private FilterFragment2 effectFragment;
	/**
	 * Fragment container handed to FontNames for text stickers; onCreate brings it to the front
	 * last.
	 */
	int containerId = R.id.pip_text_view_fragment_container;
	private int selectedTab = -1;
	private CropFragment cropFragment;
	/**
	 * Both outcomes remove the crop fragment; onCrop cuts the editor's bitmaps first and then
	 * drops the fragment's bitmap before the removal.
	 */
	CropFragment.CropCallback cropCallback = new CropFragment.CropCallback() {
		@Override
		public void onCancel() {
			getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
		}

		@Override
		public void onCrop(int x1, int y1, int x2, int y2) {
			editorView.cropBitmap(x1, y1, x2, y2);
			cropFragment.setBitmap(null);
			getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
		}
	};
	RelativeLayout pipLayout;
	private LinearLayout patternContainer;
	private FilterParams frameData;
	private PatternAdapter patternAdapter;
	float handleSize;
	private TextView blurValueText;
	private AdView adView;
	/**
	 * Changes are applied only in onStopTrackingTouch, so a blur drag recomputes the blurred
	 * bitmap once per release rather than for each progress step.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int id = seekBar.getId();
			int progress = seekBar.getProgress();
			// The background bar sets overlayPaint's alpha (the mask layer), the foreground bar
			// basePaint's alpha (the frame, or the photo when there is no frame); either below 255
			// makes saveToFile write a PNG.
			if (id == R.id.skb_pip_background) {
				editorView.overlayPaint.setAlpha(progress);
				editorView.postInvalidate();
			} else if (id == R.id.skb_pip_foreground) {
				editorView.basePaint.setAlpha(progress);
				editorView.postInvalidate();
			} else if (id == R.id.pip_blur_seek_bar) {
				// Progress is divided by 4 and clamped to 0..25, then truncated; progress 58 gives
				// 14.5 and shows 14, progress 120 gives 30 and is clamped to 25.
				float blur = progress / 4f;
				blur = blur > 25 ? 25 : blur;
				blur = blur < 0 ? 0 : blur;

				blurValueText.setText("" + (int) blur);
				editorView.setBlurRadius((int) blur);
			}
		}
	};
	private LinearLayout colorContainer;

	@Override
	public void onStickerSelected(StickerItem item, int type) {
		if (removeIcon == null)
			removeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.remove_text);
		if (scaleIcon == null)
			scaleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.scale_text);

		if (item.getType() == 0) {
			int resId = item.resId;
			Bitmap resource = BitmapFactory.decodeResource(getResources(), resId);
			final StickerView stickerView = new StickerView(this, resource, null, removeIcon, scaleIcon, resId, null);
			stickerView.setTextAndStickerSelectedListner(StickerMenu.createListener(stickerContainer));
			stickerContainer.addView(stickerView);
		} else if (item.getType() == 2) {
			Bitmap bitmap = BitmapFactory.decodeFile(item.path);
			if (bitmap == null)
				return;
			StickerView stickerView = new StickerView(this, bitmap, null, removeIcon, scaleIcon, item.resId, item.path);
			stickerView.setTextAndStickerSelectedListner(StickerMenu.createListener(stickerContainer));
			stickerContainer.addView(stickerView);
		}
	}

	@Override
	public void onStickerDownloaded(int index) {

	}

	@Override
	public void onStickerRemoved(String path) {

	}

	/**
	 * Builds the five-button array on first use, restores the previously selected tab to its pink,
	 * unselected look, then paints tab num white on red. num must be -1 or 0..4; -1 only clears
	 * the old selection, and selectedTab remembers num for the next call.
	 */
	private void highlightTab(int num) {
		if (tabButtons == null) {
			tabButtons = new Button[tabCount];
			tabButtons[0] = (Button) findViewById(R.id.button_pip);
			tabButtons[1] = (Button) findViewById(R.id.button_pip_layout);
			tabButtons[2] = (Button) findViewById(R.id.button_pip_sticker);
			tabButtons[3] = (Button) findViewById(R.id.button_pip_blender);
			tabButtons[4] = (Button) findViewById(R.id.button_pip_blur);
		}

		if (selectedTab >= 0) {
			Button button = tabButtons[selectedTab];
			button.setBackgroundResource(R.drawable.collage_footer_button);

			Drawable icon = ContextCompat.getDrawable(this, pinkTabIcons[selectedTab]);
			button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			button.setTextColor(ContextCompat.getColor(this, R.color.black_30));
		}
		if (num >= 0) {
			tabButtons[num].setBackgroundResource(R.color.red_main);
			Drawable icon = ContextCompat.getDrawable(this, whiteTabIcons[num]);
			tabButtons[num].setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			tabButtons[num].setTextColor(ContextCompat.getColor(this, R.color.white_fa));
		}
		selectedTab = num;
	}

	/**
	 * closedPanel (6) is the closed-panel child; index 5 is not handled. Panel 0 always slides in
	 * from the left. Panel 1 slides in from the right only when coming from panel 0. Panels 2..4
	 * slide in from the left only when coming from the closed panel.
	 */
	void showPanel(int panel) {
		if (viewFlipper != null) {
			// The current child picks the slide direction; asking for the child already shown
			// changes only the tab highlight and replays no animation.
			int currentIndex = viewFlipper.getDisplayedChild();

			if (panel == 0) {
				highlightTab(0);
				if (currentIndex != 0) {
					viewFlipper.setInAnimation(slideInLeft);
					viewFlipper.setOutAnimation(slideOutRight);
					viewFlipper.setDisplayedChild(0);
				}
			} else if (panel == 1) {
				highlightTab(1);
				if (currentIndex != 1) {
					if (currentIndex == 0) {
						viewFlipper.setInAnimation(slideInRight);
						viewFlipper.setOutAnimation(slideOutLeft);
					} else {
						viewFlipper.setInAnimation(slideInLeft);
						viewFlipper.setOutAnimation(slideOutRight);
					}
					viewFlipper.setDisplayedChild(1);
				}
			} else if (panel == 2) {
				highlightTab(2);
				if (currentIndex != 2) {
					if (currentIndex == closedPanel) {
						viewFlipper.setInAnimation(slideInLeft);
						viewFlipper.setOutAnimation(slideOutRight);
					} else {
						viewFlipper.setInAnimation(slideInRight);
						viewFlipper.setOutAnimation(slideOutLeft);
					}
					viewFlipper.setDisplayedChild(2);
				}
			} else if (panel == 3) {
				highlightTab(3);
				if (currentIndex != 3) {
					if (currentIndex == closedPanel) {
						viewFlipper.setInAnimation(slideInLeft);
						viewFlipper.setOutAnimation(slideOutRight);
					} else {
						viewFlipper.setInAnimation(slideInRight);
						viewFlipper.setOutAnimation(slideOutLeft);
					}
					viewFlipper.setDisplayedChild(3);
				}
			} else if (panel == 4) {
				highlightTab(4);
				if (currentIndex != 4) {
					if (currentIndex == closedPanel) {
						viewFlipper.setInAnimation(slideInLeft);
						viewFlipper.setOutAnimation(slideOutRight);
					} else {
						viewFlipper.setInAnimation(slideInRight);
						viewFlipper.setOutAnimation(slideOutLeft);
					}
					viewFlipper.setDisplayedChild(4);
				}
			} else if (panel == closedPanel) {
				highlightTab(-1);
				if (currentIndex != closedPanel) {
					viewFlipper.setInAnimation(slideInRight);
					viewFlipper.setOutAnimation(slideOutLeft);
					viewFlipper.setDisplayedChild(closedPanel);
				}
			}
		}
	}

	/**
	 * Null until highlightTab first looks the buttons up.
	 */
	Button[] tabButtons;

	@Override
	protected void onCreate(Bundle instance) {
		// Window features have to be requested before setContentView, so these come before
		// super.onCreate and the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(instance);
		setContentView(R.layout.activity_frame);
		// 140 dp in pixels; updateBounds subtracts it from the screen height to get viewHeight,
		// e.g. 420 px at density 3.
		handleSize = getResources().getDisplayMetrics().density * 140;
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; the image path and MAX_SIZE are read from them.
		String selectedImagePath = extras.getString("selectedImagePath");
		maxSize = extras.getInt("MAX_SIZE");
		sourceBitmap = ImageLoader.load(selectedImagePath, maxSize);

		// When the image cannot be loaded the activity shows a toast and finishes, and nothing
		// below runs, so editorView is never created.
		if (sourceBitmap == null) {
			Toast toast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			finish();
		} else {
			onEffectBitmap(sourceBitmap);

			WindowManager wm = getWindowManager();
			// getSize exists from API 13; older systems use the Display width and height getters.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				wm.getDefaultDisplay().getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			} else {
				Display d = wm.getDefaultDisplay();
				screenWidth = d.getWidth();
				screenHeight = d.getHeight();
			}

			pipLayout = (RelativeLayout) findViewById(R.id.layout_pip_main);
			adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
			// Must come after sourceBitmap and the screen size are set, because the constructor
			// reads both and lays out the photo at once.
			editorView = new FrameEditorView(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			pipLayout.addView(editorView, params);

			viewFlipper = (ViewFlipper) findViewById(R.id.pip_view_flipper);
			slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
			slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
			slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

			// Purchasers get the sponsored area hidden; everyone else gets a banner and an
			// interstitial that is preloaded here and shown in onActivityResult when the save
			// screen returns.
			if (PurchaseUtils.isPurchased(context))
				((FrameLayout) findViewById(R.id.fml_frame_sponsored)).setVisibility(View.GONE);
			else {
				adView = new AdView(this);
				adView.setAdUnitId(AdConfig.getBannerId(this));
				adView.setAdSize(AdSize.SMART_BANNER);

				((FrameLayout) findViewById(R.id.fml_frame_sponsored)).addView(adView);

				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);

				interstitialAd = new InterstitialAd(context);
				interstitialAd.setAdUnitId(AdConfig.getInterstitialId(this));

				AdRequest interstitialRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(interstitialRequest);
			}

			patternRecycler = (RecyclerView) findViewById(R.id.recyclerView_pattern);
			LinearLayoutManager layoutManager = new LinearLayoutManager(context);
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			// colorContainer is looked up before initPatternViews because the PatternAdapter
			// constructor receives it.
			colorContainer = (LinearLayout) findViewById(R.id.color_container);
			patternRecycler.setLayoutManager(layoutManager);
			// Creates patternAdapter, so it has to run before its adapter is attached on the next
			// lines.
			initPatternViews();
			patternRecycler.setAdapter(patternAdapter.adapter);
			patternRecycler.setItemAnimator(new DefaultItemAnimator());

			colorRecycler = (RecyclerView) findViewById(R.id.recyclerView_color);
			LinearLayoutManager layoutManager1 = new LinearLayoutManager(context);
			layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
			colorRecycler.setLayoutManager(layoutManager1);

			// HierarchyListener casts every added child to DecorateView, so only DecorateView
			// subclasses may be added to this container.
			stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
			stickerContainer.bringToFront();

			stickerContainer.setOnHierarchyChangeListener(new HierarchyListener());

			final FrameLayout stickerShopContainer = (FrameLayout) findViewById(R.id.fml_sticker_shop_container);
			ViewGroup.LayoutParams layoutParams = stickerShopContainer.getLayoutParams();
			float itemSize = getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size);
			int statusBarHeight = FileUtils.getStatusBarHeight(this);
			float headerHeight = getResources().getDimension(R.dimen.height_header_sticker_frame);
			// Room for two and a half grid rows plus header and status bar; items of 100 px, a 50
			// px header and a 24 px status bar give 50 + 200 + 50 + 24 = 324 px.
			layoutParams.height = (int) (itemSize / 2 + 2 * itemSize + headerHeight + statusBarHeight);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			stickerShopContainer.setLayoutParams(layoutParams);
			// Each bringToFront raises a view above its siblings, so the order of these calls sets
			// the stacking: the text fragment container ends up topmost.
			viewFlipper.bringToFront();
			findViewById(R.id.rlt_pip_decoration_line).bringToFront();

			final HorizontalScrollView footer = (HorizontalScrollView) findViewById(R.id.pip_footer);
			// The listener removes itself on its first call, so footerHeight is measured once; API
			// 16 renamed the removal method, hence the version check.
			footer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						footer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					footerHeight = footer.getHeight();
				}
			});
			footer.bringToFront();
			findViewById(R.id.pip_header).bringToFront();
			findViewById(R.id.rlt_collage_decoration).bringToFront();
			findViewById(containerId).bringToFront();
			stickerManager = new FontNames();
			stickerMenu = new StickerMenu();

			// On recreation the saved stickers and sticker menu are rebuilt into stickerContainer.
			if (instance != null) {
				if (stickerManager != null)
					stickerManager.restoreStickers(selfRef, stickerContainer, containerId);
				if (stickerMenu != null)
					stickerMenu.restore(selfRef, stickerContainer);
			}
			// The three seek bars share seekBarListener, which tells them apart by id; getThumb
			// needs API 16, so older systems only tint the track.
			SeekBar seekBar = (SeekBar) findViewById(R.id.skb_pip_foreground);
			seekBar.setOnSeekBarChangeListener(seekBarListener);
			seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				seekBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
			}

			SeekBar background = (SeekBar) findViewById(R.id.skb_pip_background);
			background.setOnSeekBarChangeListener(seekBarListener);
			background.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				background.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
			}

			SeekBar blur = (SeekBar) findViewById(R.id.pip_blur_seek_bar);
			blur.setOnSeekBarChangeListener(seekBarListener);
			blur.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				blur.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
			}

			blurValueText = (TextView) findViewById(R.id.pip_blur_text_view);
			// Starts empty; FrameEditorView.setFrameData replaces it with a copy of each applied
			// filter's parameters.
			frameData = new FilterParams();

			initShopFragment();
			initEffectFragment();

			// A selectedSticker extra opens the sticker panel. Otherwise selectedFrameType picks
			// the start: 0 selects a pack frame by resource, 2 a pack, -2 closes all panels, and
			// any other value, including the missing default -1, selects a pattern with
			// frameIndex, which is still -1 here.
			String stickerPath = extras.getString("selectedSticker", null);
			if (stickerPath == null || stickerPath.equals("")) {
				int frameType = extras.getInt("selectedFrameType", -1);
				String selectedPackFrame = extras.getString("selectedPackFrame", null);
				if (frameType == 0) {
					int selectedFrameRes = extras.getInt("selectedFrameRes", 0);
					patternAdapter.selectPack(selectedPackFrame, selectedFrameRes);
					showFramesTab();
				} else if (frameType == 2) {
					patternAdapter.selectPack(selectedPackFrame);
					showFramesTab();
				} else if (frameType == -2) {
					showPanel(closedPanel);
					if (colorContainer.getVisibility() == View.VISIBLE)
						hideColorContainer();
				} else {
					patternAdapter.selectPattern(frameIndex, 0);
					showFramesTab();
				}
			} else {
				showPanel(2);
				if (colorContainer.getVisibility() == View.VISIBLE)
					hideColorContainer();
			}

			final LinearLayout footerInner = (LinearLayout) findViewById(R.id.square_footer_inner_container);
			footer.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 500 ms the footer scrolls past its first child; after 1500 ms
					// fullScroll(View.FOCUS_LEFT) returns it to the left edge.
					footer.scrollTo(footerInner.getChildAt(0).getMeasuredWidth(), 0);
				}
			}, 500);
			footer.postDelayed(new Runnable() {
				@Override
				public void run() {
					footer.fullScroll(View.FOCUS_LEFT);
				}
			}, 1500);
		}
	}

	/**
	 * Records button_pip as the open tab so a second tap on it closes the panel.
	 */
	private void showFramesTab() {
		selectedButtonId = R.id.button_pip;
		showPanel(0);
	}

	/**
	 * After recreation the fragment is found again by tag and shown the current photo; a new one
	 * receives the intent extras. Either way it starts hidden, commit exceptions are swallowed,
	 * and the callback is attached on each initialisation.
	 */
	void initEffectFragment() {
		if (effectFragment == null) {
			effectFragment = (FilterFragment2) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
			if (effectFragment == null) {
				effectFragment = new FilterFragment2();
				effectFragment.setArguments(getIntent().getExtras());
				try {
					getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container, effectFragment, "FULL_FRAGMENT").commitAllowingStateLoss();
				} catch (Exception ignored) {
				}
			} else {
				effectFragment.showFilteredBitmap(sourceBitmap, frameData);
			}
			try {
				getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
			} catch (Exception ignored) {
			}
			effectFragment.setCallback(new FilterFragment2.FilterCallback() {
				@Override
				public void onFilterApplied(Bitmap bitmap, FilterParams data) {
					filteredBitmap = bitmap;
					editorView.setFrameData(data);
					editorView.postInvalidate();
					getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
					editorView.postInvalidate();
				}

				@Override
				public void onFilterClosed() {
					setEffectVisible(false);
					editorView.postInvalidate();
				}
			});
			findViewById(R.id.pip_effect_fragment_container).bringToFront();
		}
	}

	/**
	 * Builds a new PatternAdapter on every call (from onCreate and after a frame download), so
	 * callers must attach patternAdapter.adapter to patternRecycler again.
	 */
	void initPatternViews() {
		if (colorRecycler == null) {
			colorRecycler = (RecyclerView) findViewById(R.id.recyclerView_color);
			LinearLayoutManager layoutManager1 = new LinearLayoutManager(context);
			layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
			colorRecycler.setLayoutManager(layoutManager1);
		}
		int colorSelected = getResources().getColor(R.color.white_fa);
		int colorNotSelected = getResources().getColor(R.color.red_main);

		patternContainer = (LinearLayout) findViewById(R.id.pattern_container);
		patternAdapter = new PatternAdapter(this, new PatternListener(), patternContainer, colorContainer, colorRecycler, colorSelected, colorNotSelected);
		patternAdapter.init(this, colorSelected, colorNotSelected);
	}

	/**
	 * Swaps the colour list back for the pattern list; INVISIBLE keeps the colour container's
	 * space in the layout.
	 */
	private void hideColorContainer() {
		if (colorContainer == null)
			colorContainer = (LinearLayout) findViewById(R.id.color_container);
		colorContainer.setVisibility(View.INVISIBLE);
		patternContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Reuses a fragment found by shopFragmentTag after recreation, so a second shop fragment is
	 * not added.
	 */
	void initShopFragment() {
		if (shopFragment == null) {
			shopFragment = (StickerFrameFragment) getSupportFragmentManager().findFragmentByTag(shopFragmentTag);
			if (shopFragment == null) {
				shopFragment = new StickerFrameFragment();
				shopFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.fml_sticker_shop_container, shopFragment, shopFragmentTag).commit();
			}
		}
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	/**
	 * Recycles the bitmaps this activity owns and the adapter's preview bitmap, then tears down
	 * the banner.
	 */
	@Override
	public void onDestroy() {
		if (overlayBitmap != null)
			overlayBitmap.recycle();
		overlayBitmap = null;
		if (frameBitmap != null)
			frameBitmap.recycle();
		frameBitmap = null;
		if (sourceBitmap != null)
			sourceBitmap.recycle();
		sourceBitmap = null;
		if (patternAdapter != null && patternAdapter.previewBitmap != null)
			patternAdapter.previewBitmap.recycle();

		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	/**
	 * Action codes passed to SaveTask: saveCodeSave toasts, scans and finishes, saveCodeShare
	 * sends to Instagram, saveCodeOther opens the save screen.
	 */
	int saveCodeSave = 0x4, saveCodeShare = 0x5, saveCodeOther = 0x3;
	/**
	 * The result for this code comes back from SaveActivity and triggers the interstitial for
	 * non-purchasers.
	 */
	private final int saveRequestCode = 0x165;

	/**
	 * Dispatches by view id. The first test closes the open panel when its own button is tapped
	 * again. Transform codes: 3 turns -90°, 2 turns +90°, 4 mirrors left to right, 5 top to
	 * bottom, 0 resets. Ids that match nothing go to the filter fragment while it is visible.
	 */
	public void myClickHandler(View view) {
		int id = view.getId();
		if (selectedButtonId == id) {
			showPanel(closedPanel);
			selectedButtonId = -1;
		} else if (id == R.id.button_pip_sticker) {
			showPanel(2);
			selectedButtonId = id;
		} else if (id == R.id.button_pip_text) {
			showPanel(closedPanel);
			if (stickerManager != null)
				stickerManager.addTextSticker(selfRef, stickerContainer, containerId);
		} else if (id == R.id.button_pip_adj) {
			showPanel(closedPanel);
			applyEffects();
		} else if (id == R.id.button_pip) {
			showPanel(0);
			selectedButtonId = id;
		} else if (id == R.id.button_save_pip_image) {
			new SaveTask().execute(saveCodeOther);
		} else if (id == R.id.button_cancel_pip_image) {
			showExitDialog();
		} else if (id == R.id.button_pip_layout) {
			showPanel(1);
			selectedButtonId = id;
		} else if (id == R.id.button_straighten_rotate_left) { // Rotate left
			editorView.applyTransform(3);
		} else if (id == R.id.button_straighten_rotate_right) { // Rotate right
			editorView.applyTransform(2);
		} else if (id == R.id.button_straighten_flip_horizontal) { // Flip
			editorView.applyTransform(4);
		} else if (id == R.id.button_straighten_flip_vertical) { // Flip
			editorView.applyTransform(5);
		} else if (id == R.id.nocrop_center) {
			editorView.applyTransform(0);
		} else if (id == R.id.button_pip_crop) {
			showCropFragment();
		} else if (id == R.id.button_pip_blur) {
			showPanel(4);
			selectedButtonId = id;
		} else if (id == R.id.button_pip_blender) {
			showPanel(3);
			selectedButtonId = id;
		} else if (id == R.id.button_collage_pattern_download) {
			// The shop opens only when online and StickerRepository already holds a frames list;
			// otherwise a connection error toast is shown.
			if (!FileUtils.isOnline(this) || StickerRepository.data == null || StickerRepository.data.getFrames() == null) {
				Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, ShopActivity.class);
				intent.putExtra("is_frame_shop", true);
				startActivityForResult(intent, patternRequestCode);
			}
		} else if (id == R.id.rlt_fragment_sticker_shop) {
			if (!FileUtils.isOnline(this) || StickerRepository.data == null || StickerRepository.data.getStickers() == null) {
				Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, ShopActivity.class);
				intent.putExtra("is_frame_shop", false);
				startActivityForResult(intent, shopRequestCode);
			}
		} else if (id == R.id.hide_color_container) {
			hideColorContainer();
		} else if (effectFragment != null && effectFragment.isVisible())
			effectFragment.myClickHandler(view);
	}

	/**
	 * The crop screen is given the same bitmap drawContent would show, so the rectangle the user
	 * picks matches what they see; cropBitmap then cuts both bitmaps with it.
	 */
	void showCropFragment() {
		FrameLayout cropFragmentContainer = (FrameLayout) findViewById(R.id.crop_fragment_container);
		cropFragmentContainer.bringToFront();
		cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
		if (cropFragment == null) {
			cropFragment = new CropFragment();
			cropFragment.setCallback(cropCallback);
			if (filteredBitmap != null && !filteredBitmap.isRecycled() && (filterMode == 0 || filterMode == 2))
				cropFragment.setBitmap(filteredBitmap);
			else
				cropFragment.setBitmap(sourceBitmap);
			cropFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, cropFragment, "crop_fragment").commitAllowingStateLoss();
		} else {
			cropFragment.setCallback(cropCallback);
			if (filteredBitmap != null && !filteredBitmap.isRecycled() && (filterMode == 0 || filterMode == 2))
				cropFragment.setBitmap(filteredBitmap);
			else
				cropFragment.setBitmap(sourceBitmap);
		}
	}

	public void onEffectBitmap(Bitmap bitmap) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from SaveActivity, whatever its resultCode, shows the interstitial to
		// non-purchasers.
		if (requestCode == saveRequestCode && !PurchaseUtils.isPurchased(context)) {
			AdLoader.showInterstitial(null, interstitialAd, this, "FRAME_ACT");
		} else if (requestCode == shopRequestCode && resultCode == RESULT_OK) {
			if (data == null)
				return;
			boolean isDownloaded = data.getBooleanExtra("is_download_completed", false);
			if (isDownloaded && shopFragment != null) {
				shopFragment.reloadTabs();
			}
			String usedSticker = data.getStringExtra("is_use_sticker");
			if (usedSticker != null && !usedSticker.equals("") && shopFragment != null) {
				shopFragment.selectSticker(usedSticker);
			}
		} else if (requestCode == patternRequestCode && resultCode == RESULT_OK) {
			if (data == null)
				return;
			boolean isDownloaded = data.getBooleanExtra("is_download_completed", false);
			if (isDownloaded) {
				initPatternViews();
				patternRecycler.setAdapter(patternAdapter.adapter);
				patternAdapter.adapter.notifyDataSetChanged();
			}
			String usedSticker = data.getStringExtra("is_use_sticker");
			if (usedSticker != null && !usedSticker.equals("")) {
				frameIndex = -1;
				patternAdapter.selectPack(usedSticker);
			}
		}
	}

	/**
	 * A negative id is stored as 0. Both bitmaps must be non-null to install a frame; the old ones
	 * are recycled first. With nulls frameIndex becomes -1, and drawContent then ignores the frame
	 * bitmaps still held. Both paths re-run resetMatrix to lay the picture out again.
	 */
	private void setFrame(int id, Bitmap frameBitmap, Bitmap overlayBitmap) {
		id = id < 0 ? 0 : id;
		if (frameBitmap != null && overlayBitmap != null) {
			this.frameIndex = id;
			if (this.frameBitmap != null)
				this.frameBitmap.recycle();
			this.frameBitmap = frameBitmap;

			if (this.overlayBitmap != null)
				this.overlayBitmap.recycle();
			this.overlayBitmap = overlayBitmap;

			if (editorView != null) {
				editorView.resetMatrix();
				editorView.invalidate();
			}
			FileUtils.clearTemp(context);
		} else {
			this.frameIndex = -1;
			if (editorView != null) {
				editorView.resetMatrix();
				editorView.invalidate();
			}
		}
	}

	/**
	 * An opaque black ARGB_8888 bitmap the size of sample; as the overlay mask it lets the SRC_IN
	 * photo cover the whole frame rectangle.
	 */
	public Bitmap createBlackBitmap(Bitmap sample) {
		Bitmap blackBitmap = Bitmap.createBitmap(sample.getWidth(), sample.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(blackBitmap);
		canvas.drawColor(Color.BLACK);
		return blackBitmap;
	}

	/**
	 * A null path starts nothing; otherwise SaveActivity opens with saveRequestCode so its return
	 * can trigger the interstitial.
	 */
	void openSaveScreen(String output) {
		Intent intent = new Intent(context, SaveActivity.class);
		if (output != null) {
			intent.putExtra("imagePath", output);
			intent.putExtra("folder", getString(R.string.directory));
			intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
			intent.putExtra("should_show_ads", !PurchaseUtils.isPurchased(context));
			intent.putExtra("show_inter_ad", true);
			startActivityForResult(intent, saveRequestCode);
		}
	}

	/**
	 * Sticker state is written before super.onSaveInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle instance) {
		if (stickerManager != null)
			stickerManager.saveState(instance, stickerContainer, null);
		super.onSaveInstanceState(instance);
	}

	/**
	 * Recreates the sticker helpers and container reference if they are missing, then restores the
	 * saved stickers into the container.
	 */
	@Override
	public void onRestoreInstanceState(Bundle instance) {
		super.onRestoreInstanceState(instance);
		if (stickerManager == null)
			stickerManager = new FontNames();
		if (stickerMenu == null)
			stickerMenu = new StickerMenu();
		if (stickerContainer == null) {
			stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
			stickerContainer.bringToFront();
		}

		if (stickerManager != null) {
			stickerManager.restoreState(selfRef, instance, stickerContainer, containerId, null);
		}
	}

	/**
	 * The fragment always starts from the unfiltered sourceBitmap plus the last applied
	 * parameters.
	 */
	public void applyEffects() {
		effectFragment.showFilteredBitmap(sourceBitmap, frameData);
		setEffectVisible(true);
	}

	/**
	 * Only changes visibility when it differs, and raises the fragment's container above the other
	 * views each time.
	 */
	void setEffectVisible(boolean visible) {
		if (visible && effectFragment.isHidden()) {
			getSupportFragmentManager().beginTransaction().show(effectFragment).commitAllowingStateLoss();
		}
		if (!visible && effectFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
		}
		findViewById(R.id.pip_effect_fragment_container).bringToFront();
	}

	/**
	 * Back is handled in priority order: crop, text editing, filter (hidden only without unsaved
	 * changes), colour list, open panel, text dialog, sticker menu, sticker selection, and finally
	 * the exit dialog. Empty branches mean that helper consumed the press.
	 */
	@Override
	public void onBackPressed() {
		if (stickerMenu == null)
			stickerMenu = new StickerMenu();
		if (stickerManager == null)
			stickerManager = new FontNames();

		if (cropFragment != null && cropFragment.isVisible()) {
			cropFragment.cancel();
		} else if (stickerManager != null && stickerManager.handleBack(selfRef)) {
		} else if (effectFragment != null && effectFragment.isVisible()) {
			if (!effectFragment.hasUnsavedFilter())
				setEffectVisible(false);
		} else if (viewFlipper.getDisplayedChild() == 0 && colorContainer.getVisibility() == View.VISIBLE) {
			hideColorContainer();
		} else if (viewFlipper.getDisplayedChild() != closedPanel) {
			showPanel(closedPanel);
			selectedButtonId = -1;
		} else if (stickerManager != null && stickerManager.closeDialog(selfRef)) {
		} else if (stickerMenu != null && stickerMenu.dismiss()) {
		} else if (stickerManager != null && stickerContainer != null && FontNames.hasSelection(stickerContainer)) {
		} else {
			showExitDialog();
		}
	}

	/**
	 * Positive saves with saveCodeSave, which finishes after a successful save; neutral finishes
	 * without saving; negative only closes the dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.save_image_lib_save_image_message)).setCancelable(true).setPositiveButton(getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new SaveTask().execute(saveCodeSave);
			}
		}).setNegativeButton(getString(R.string.negative_dialog_button), new CancelClickListener()).setNeutralButton(getString(R.string.save_image_lib_save_no), new ExitClickListener());
		exitDialog = builder.create();
		exitDialog.show();
	}

	AlertDialog exitDialog;

	/**
	 * offsetMatrix is identity after its reset, so the result equals frameMatrix; the same
	 * combinedMatrix object is returned each time and overwritten by the next call.
	 */
	Matrix buildFrameMatrix() {
		combinedMatrix.reset();
		offsetMatrix.reset();
		combinedMatrix.set(frameMatrix);
		combinedMatrix.postConcat(offsetMatrix);
		return combinedMatrix;
	}

	/**
	 * The argument is only checked for null; the product below reads combinedMatrix, which is what
	 * every caller passes. Each child gets its base matrix followed by the frame transform, so
	 * stickers move with the photo; children without a restore matrix are skipped.
	 */
	void applyMatrixToStickers(Matrix matrix) {
		if (matrix == null || stickerContainer == null || stickerContainer.getChildCount() <= 0)
			return;

		for (int i = 0, length = stickerContainer.getChildCount(); i < length; i++) {
			DecorateView view = (DecorateView) stickerContainer.getChildAt(i);
			DecorateData data = view.getData();
			StickerMatrix localMatrix = data.getRestoreMatrix();
			if (localMatrix == null)
				continue;
			view.setMatrix(localMatrix);
			StickerMatrix finalMatrix = new StickerMatrix(data.getBaseMatrix());
			finalMatrix.postConcat(combinedMatrix);

			view.setMatrix(finalMatrix);
			view.postInvalidate();
		}
	}

	/**
	 * Draws and manipulates the photo and frame; it reads and writes the activity's bitmaps and
	 * matrices directly instead of keeping copies.
	 */
	class FrameEditorView extends View {
		/**
		 * Scratch array for Matrix.getValues, reused by resetMatrix and the scale listener.
		 */
		float[] matrixValues;
		/**
		 * Smallest scale pinching may leave on frameMatrix; ScaleListener scales back up to it.
		 */
		float minScale = 0.05f;
		/**
		 * Screen rectangle of the overlay, set in resetMatrix when a frame is present; a touch
		 * that starts inside it drags the photo.
		 */
		RectF overlayRect = new RectF();
		RectF displayRect;
		RectF filterRect;
		float[] touchPoint = new float[2];
		/**
		 * offsetX, offsetY are the screen position of the frame's (or photo's) top-left;
		 * viewWidth, viewHeight the area from updateBounds; baseWidth the width fitted against.
		 */
		float offsetX, offsetY, viewHeight, viewWidth, baseWidth;
		/**
		 * fitHeight is the vertical space left for the picture; fitScale the bitmap-to-screen
		 * scale resetMatrix derived from it.
		 */
		private float fitHeight, fitScale;
		/**
		 * True when the current touch began outside overlayRect; moves are then ignored.
		 */
		boolean isPanning = true;
		float touchX, touchY;
		private int activePointerId = -1;
		public int blurRadius = 0;
		// Target size of the saved image before conversion to pixels
		int outputSize = 1280;

		/**
		 * SRC_IN on filterPaint keeps the photo only where the mask was drawn in the layer.
		 * updateBounds runs before bitmapWidth is set, so resetGuides is called again at the end
		 * with the real size. A 1080 px screen gives 27 px dashes and gaps and a 4.5 px stroke.
		 */
		public FrameEditorView(Context context) {
			super(context);
			filterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			baseWidth = screenWidth;
			matrixValues = new float[9];

			displayRect = new RectF();
			filterRect = new RectF();
			updateBounds();
			resetMatrix();
			scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
			bitmapWidth = sourceBitmap.getWidth();
			bitmapHeight = sourceBitmap.getHeight();
			rotationHelper = new RotationHelper(rotationListener);
			clipRect.set(0, 0, bitmapWidth, bitmapHeight);
			float dashWidth = screenWidth / 40f;
			dashWidth = dashWidth <= 0 ? 5 : dashWidth;
			float strokeWidth = dashWidth / 6;
			strokeWidth = strokeWidth <= 0 ? 5 : strokeWidth;
			guidePaint.setStrokeWidth(strokeWidth);
			guidePaint.setPathEffect(new DashPathEffect(new float[]{dashWidth, dashWidth}, 0));
			guidePaint.setStyle(Paint.Style.STROKE);
			resetGuides();
		}

		private ScaleGestureDetector scaleDetector;
		private int rotationCount = 0;
		/**
		 * Cached size of sourceBitmap for guides, centre and crop clamping; cropBitmap refreshes
		 * it.
		 */
		float bitmapWidth, bitmapHeight;

		/**
		 * Stores a copy into the activity's frameData, so later changes to data do not reach it.
		 */
		void setFrameData(FilterParams data) {
			frameData = new FilterParams(data);
		}

		/**
		 * Reads atan2(MSKEW_X, MSCALE_X) in whole degrees; for a pure rotation MSKEW_X is -sin, so
		 * after postRotate(30) it returns atan2(-0.5, 0.866) = -30, the opposite sign of the turn
		 * applied.
		 */
		float getRotation(Matrix matrix) {
			float[] values = new float[9];
			matrix.getValues(values);
			double atan = Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]);
			return (float) Math.round(atan * (180 / Math.PI));
		}

		/**
		 * Negative radii become 0 and an unchanged radius does nothing. Otherwise the blur is
		 * recomputed from sourceBitmap with the Blurry library and replaces filteredBitmap,
		 * including any earlier filter result.
		 */
		public void setBlurRadius(int radius) {
			if (radius < 0)
				radius = 0;
			if (blurRadius != radius) {
				jp.wasabeef.blurry.internal.BlurFactor blurOption = new jp.wasabeef.blurry.internal.BlurFactor();
				blurOption.width = sourceBitmap.getWidth();
				blurOption.height = sourceBitmap.getHeight();
				blurOption.radius = radius;
				filteredBitmap = jp.wasabeef.blurry.internal.Blur.of(context, sourceBitmap, blurOption);
				blurRadius = radius;
				postInvalidate();
			}
		}

		/**
		 * Cover fit: the larger ratio makes the scaled bitmap fill the view both ways, centred
		 * plus the offsets. A 540×1000 bitmap in a 1080×1600 view gets scale max(2, 1.6) = 2,
		 * becomes 1080×2000 and is moved up by 200.
		 */
		void fitMatrix(Matrix matrixInfo, float width, float height) {
			matrixInfo.reset();
			float adjustScale = Math.max(viewWidth / width, viewHeight / height);
			float matrixOffsetX = offsetX + (viewWidth - width * adjustScale) / 2;
			float matrixOffsetY = offsetY + (viewHeight - height * adjustScale) / 2;
			matrixInfo.postScale(adjustScale, adjustScale);
			matrixInfo.postTranslate(matrixOffsetX, matrixOffsetY);
		}

		/**
		 * Only x2 and y2 are clamped to the bitmap; an empty or inverted rectangle returns with
		 * nothing changed. Bitmap.createBitmap can return its source when the rectangle covers all
		 * of it, hence the identity check before recycling. The layout is rebuilt from the new
		 * size through applyTransform(0).
		 */
		public void cropBitmap(int x1, int y1, int x2, int y2) {
			Bitmap original = sourceBitmap;
			if (x2 > bitmapWidth)
				x2 = (int) bitmapWidth;
			if (y2 > bitmapHeight)
				y2 = (int) bitmapHeight;

			if (x2 - x1 > 0 && y2 - y1 > 0)
				sourceBitmap = Bitmap.createBitmap(original, x1, y1, x2 - x1, y2 - y1);
			else
				return;
			// The crop screen showed filteredBitmap when there is one, so it is cut the same way.
			if (filteredBitmap != null && !filteredBitmap.isRecycled())
				filteredBitmap = Bitmap.createBitmap(filteredBitmap, x1, y1, x2 - x1, y2 - y1);

			if (original != sourceBitmap) {
				original.recycle();
			}

			bitmapHeight = sourceBitmap.getHeight();
			bitmapWidth = sourceBitmap.getWidth();
			clipRect.set(0, 0, bitmapWidth, bitmapHeight);
			updateBounds();
			resetGuides();
			applyTransform(0);
		}

		private RectF clipRect = new RectF();

		/**
		 * The ...Path fields are templates in bitmap pixels; drawContent maps them through
		 * frameMatrix into horizontalGuide and verticalGuide each frame.
		 */
		Path horizontalGuidePath = new Path(), horizontalGuide = new Path();
		Path verticalGuidePath = new Path(), verticalGuide = new Path();

		/**
		 * The first path is a vertical line through the centre x and the second a horizontal line
		 * through the centre y, each reaching a fifth past the edges; a 500×1000 bitmap gives
		 * (250, -200) to (250, 1200).
		 */
		private void resetGuides() {
			horizontalGuidePath.reset();
			verticalGuidePath.reset();
			horizontalGuidePath.moveTo(bitmapWidth / 2, -bitmapHeight / 5);
			horizontalGuidePath.lineTo(bitmapWidth / 2, bitmapHeight * 6 / 5);

			verticalGuidePath.moveTo(-bitmapWidth / 5, bitmapHeight / 2);
			verticalGuidePath.lineTo(bitmapWidth * 6 / 5, bitmapHeight / 2);
		}

		PointF centerPoint = new PointF();
		float[] centerPoints = new float[2];

		/**
		 * The bitmap centre mapped to the screen; the same PointF is returned each time, so its
		 * value changes on the next call.
		 */
		PointF getCenter() {
			if (centerPoint == null)
				centerPoint = new PointF();
			if (centerPoints == null)
				centerPoints = new float[2];
			centerPoints[0] = bitmapWidth / 2f;
			centerPoints[1] = bitmapHeight / 2f;
			frameMatrix.mapPoints(centerPoints);
			centerPoint.set(centerPoints[0], centerPoints[1]);
			return centerPoint;
		}

		/**
		 * Rotations and flips turn about the photo's current screen centre; code 1 fits
		 * frameMatrix to the overlay size and needs a frame. After any code the stickers are
		 * re-placed and a redraw is posted.
		 */
		public void applyTransform(int transform) {
			PointF center = getCenter();
			if (transform == 0) {
				resetMatrix();
			} else if (transform == 1) {
				fitMatrix(frameMatrix, overlayBitmap.getWidth(), overlayBitmap.getHeight());
			} else if (transform == 3) {
				rotationCount -= 90;
				frameMatrix.postRotate(-90, center.x, center.y);
			} else if (transform == 2) {
				rotationCount += 90;
				frameMatrix.postRotate(90, center.x, center.y);
			} else if (transform == 4) {
				frameMatrix.postScale(-1, 1, center.x, center.y);
			} else if (transform == 5) {
				frameMatrix.postScale(1, -1, center.x, center.y);
			}
			applyMatrixToStickers(buildFrameMatrix());
			postInvalidate();
		}

		/**
		 * viewHeight is the screen height minus handleSize, e.g. 1920 - 420 = 1500.
		 */
		void updateBounds() {
			viewWidth = screenWidth;
			viewHeight = screenHeight - handleSize;
			resetGuides();
		}

		/**
		 * True when the bitmap scaled to baseWidth fits in fitHeight, i.e. width is the binding
		 * side; at baseWidth 1080 a 1000×800 bitmap scales by 1.08 to 864 px high, under a
		 * fitHeight of 1400.
		 */
		public boolean isTallImage(Bitmap bitmap) {
			float ratioMaxWidth = baseWidth / bitmap.getWidth();
			return fitHeight >= ratioMaxWidth * bitmap.getHeight();
		}

		public void resetMatrix() {
			// Without a photo there is nothing to lay out.
			if (sourceBitmap == null)
				return;
			updateBounds();
			rotationCount = 0;
			baseWidth = screenWidth;

			// Without a frame the overlay size equals the photo size, which makes adjustScale 1
			// and both translations 0.
			float overlayWidth, overlayHeight;
			if (overlayBitmap == null) {
				overlayWidth = sourceBitmap.getWidth();
				overlayHeight = sourceBitmap.getHeight();
			} else {
				overlayWidth = overlayBitmap.getWidth();
				overlayHeight = overlayBitmap.getHeight();
			}

			float sourceWidth = sourceBitmap.getWidth();
			float sourceHeight = sourceBitmap.getHeight();

			// Scale that makes the photo cover the overlay; a 500×500 photo under a 1000×800
			// overlay gets max(2, 1.6) = 2 and becomes 1000×1000.
			float adjustScale = Math.max(overlayWidth / sourceWidth, overlayHeight / sourceHeight);
			// The measured footer height, or the header_height dimension while the footer is
			// unmeasured.
			float headerHeight = footerHeight == 0 ? getResources().getDimension(R.dimen.header_height) : footerHeight;
			// Screen height minus padding, banner, header and footer.
			fitHeight = screenHeight - getResources().getDimension(R.dimen.frame_editor_padding_bitmap) - adHeight - getResources().getDimension(R.dimen.header_height) - headerHeight;

			boolean tall;
			int width, height;
			// With a frame, the frame's size decides fitScale and the offsets shared by
			// displayMatrix and overlayMatrix; otherwise the photo's own size.
			if (frameBitmap == null) {
				tall = isTallImage(sourceBitmap);
				width = sourceBitmap.getWidth();
				height = sourceBitmap.getHeight();
			} else {
				tall = isTallImage(frameBitmap);
				width = frameBitmap.getWidth();
				height = frameBitmap.getHeight();
			}
			// Fit to width; viewWidth equals screenWidth after updateBounds, so offsetX comes out
			// 0.
			if (tall) {
				fitScale = baseWidth / width;
				offsetX = (int) ((screenWidth - viewWidth) / 2);
			} else {
				fitScale = fitHeight / height;
				// Center image horizontally for wide images
				offsetX = screenWidth / 2f - width * fitScale / 2;
			}
			// Centred vertically on a screen extended by the banner height; a 1920 px screen, 150
			// px banner and 864 px picture give 1035 - 432 = 603.
			offsetY = (screenHeight + adHeight) / 2 - height * fitScale / 2;

			// Without a frame, frameMatrix fits the photo itself by the same width-or-height rule
			// and is final here.
			if (frameIndex == -1) {
				if (frameMatrix == null)
					frameMatrix = new Matrix();
				frameMatrix.reset();

				boolean isTall = isTallImage(sourceBitmap);
				float fitScale; // scale
				float fitX, fitY; // translate
				if (isTall) {
					fitScale = baseWidth / sourceBitmap.getWidth();
					fitX = (int) ((screenWidth - viewWidth) / 2);
				} else {
					fitScale = fitHeight / sourceBitmap.getHeight();
					// Center image horizontally for wide images
					fitX = screenWidth / 2f - sourceBitmap.getWidth() * fitScale / 2;
				}
				fitY = (screenHeight + adHeight) / 2 - sourceBitmap.getHeight() * fitScale / 2;

				frameMatrix.postScale(fitScale, fitScale);
				frameMatrix.postTranslate(fitX, fitY);
			} else {
				// With a frame, frameMatrix starts as the cover scale in overlay pixels; fitScale
				// and the centring offset are appended below.
				if (frameMatrix == null)
					frameMatrix = new Matrix();
				frameMatrix.reset();
				frameMatrix.postScale(adjustScale, adjustScale);
			}
			// Half of the overflow beyond the overlay, negated to centre the scaled photo on it, in
			// overlay pixels, so it is scaled by fitScale below. In the example above translateX =
			// -(1000 - 1000) / 2 = 0 and translateY = -(1000 - 800) / 2 = -100.
			float translateX = -(adjustScale * sourceWidth - overlayWidth) / 2;
			float translateY = -(adjustScale * sourceHeight - overlayHeight) / 2;

			displayMatrix = new Matrix();
			displayMatrix.reset();
			displayMatrix.postScale(fitScale, fitScale);
			displayMatrix.postTranslate(offsetX, offsetY);

			overlayMatrix = new Matrix();
			overlayMatrix.reset();
			overlayMatrix.postScale(fitScale, fitScale);
			// frameMatrix's total scale becomes adjustScale × fitScale, e.g. 2 × 1.08 = 2.16.
			if (frameIndex != -1)
				frameMatrix.postScale(fitScale, fitScale);
			overlayMatrix.postTranslate(offsetX, offsetY);

			if (frameIndex != -1) {
				// With translateY -100 and fitScale 1.08 the photo's top sits 108 px above the
				// overlay's top on screen, centring it vertically.
				frameMatrix.postTranslate(offsetX + translateX * fitScale, offsetY + translateY * fitScale);
				overlayRect.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
				overlayMatrix.mapRect(overlayRect);
			}

			// Stickers are re-placed from the new frame matrix, then matrixValues holds a snapshot
			// of it.
			applyMatrixToStickers(buildFrameMatrix());
			frameMatrix.getValues(matrixValues);
		}

		@Override
		public void onDraw(Canvas canvas) {
			drawContent(canvas);
		}

		RectF layerRect = new RectF();

		/**
		 * rotationAngle is the raw gesture angle already applied, reset on ACTION_POINTER_UP;
		 * rotationSnap is the snap tolerance in degrees.
		 */
		float rotationAngle = 0f, rotationSnap = 4f;
		/**
		 * Each callback turns frameMatrix by the change since the last one; the expression
		 * rotation - rotationAngle + rawangle is the getRotation reading that turn would produce.
		 * Reading 2, rotationAngle 10, raw 9 predicts 1, within 4 of 0, so raw becomes 8 and the
		 * result reads exactly 0. Resting on a right angle with less than 4° of movement turns
		 * nothing and keeps the guides shown.
		 */
		RotationHelper.RotationListener rotationListener = new RotationHelper.RotationListener() {
			@Override
			public void onRotate(RotationHelper rotationHelper) {
				float rawangle = rotationHelper.getAngle();
				float rotation = getRotation(frameMatrix);
				// Snap to the nearest right angle when the gesture comes close to it
				if ((rotation != 0 && rotation != 90 && rotation != 180 && rotation != -180 && rotation != -90)
						|| !(Math.abs(rotationAngle - rawangle) < rotationSnap)) {
					if (Math.abs(rotation - rotationAngle + rawangle) < rotationSnap) {
						rawangle = rotationAngle - rotation;
						showGuides = true;
					} else if (Math.abs(90 - (rotation - rotationAngle + rawangle)) < rotationSnap) {
						rawangle = rotationAngle + 90 - rotation;
						showGuides = true;
					} else if (Math.abs(180 - (rotation - rotationAngle + rawangle)) < rotationSnap) {
						rawangle = rotationAngle + 180 - rotation;
						showGuides = true;
					} else if (Math.abs(-180 - (rotation - rotationAngle + rawangle)) < rotationSnap) {
						rawangle = rotationAngle - 180 - rotation;
						showGuides = true;
					} else if (Math.abs(-90 - (rotation - rotationAngle + rawangle)) < rotationSnap) {
						rawangle = rotationAngle - 90 - rotation;
						showGuides = true;
					} else {
						showGuides = false;
					}
					PointF center = getCenter();

					frameMatrix.postRotate(rotationAngle - rawangle, center.x, center.y);
					rotationAngle = rawangle;
					invalidate();
				} else {
					showGuides = true;
				}
			}
		};

		/**
		 * With a frame, the mask and the SRC_IN photo are composed in their own layer, then the
		 * frame is drawn on top with basePaint; without one the photo is drawn alone. saveToFile
		 * calls this with its own canvas matrix to render the output.
		 */
		private void drawContent(Canvas canvas) {
			if (frameIndex != -1) {
				layerRect.set(0, 0, screenWidth, screenHeight);
				if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
					int saveLayer = canvas.saveLayer(layerRect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					canvas.drawBitmap(overlayBitmap, overlayMatrix, overlayPaint);
					if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
						if (filteredBitmap != null && !filteredBitmap.isRecycled() && (filterMode == 0 || filterMode == 2))
							canvas.drawBitmap(filteredBitmap, frameMatrix, filterPaint);
						else
							canvas.drawBitmap(sourceBitmap, frameMatrix, filterPaint);
					}
					canvas.restoreToCount(saveLayer);
				}
				if (frameBitmap != null && !frameBitmap.isRecycled())
					canvas.drawBitmap(frameBitmap, displayMatrix, basePaint);
			} else if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
				if (filteredBitmap != null && !filteredBitmap.isRecycled() && (filterMode == 0 || filterMode == 2))
					canvas.drawBitmap(filteredBitmap, frameMatrix, basePaint);
				else
					canvas.drawBitmap(sourceBitmap, frameMatrix, basePaint);
			}

			if (showGuides) {
				horizontalGuidePath.transform(frameMatrix, horizontalGuide);
				verticalGuidePath.transform(frameMatrix, verticalGuide);
				canvas.drawPath(horizontalGuide, guidePaint);
				canvas.drawPath(verticalGuide, guidePaint);
			}
		}

		/**
		 * Reuses touchPoint; needs overlayBitmap and overlayMatrix, which exist once a frame is
		 * set.
		 */
		float[] getOverlayCenter() {
			touchPoint[0] = overlayBitmap.getWidth() / 2f;
			touchPoint[1] = overlayBitmap.getHeight() / 2f;
			overlayMatrix.mapPoints(touchPoint);
			return touchPoint;
		}

		boolean showGuides = false;

		/**
		 * The scale and rotation detectors see every event first. When no frame is set the method
		 * returns false, so after ACTION_DOWN the view gets no further events of that gesture.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent motionEvent) {
			boolean handled = false;
			scaleDetector.onTouchEvent(motionEvent);
			rotationHelper.onTouch(motionEvent);

			int action = motionEvent.getAction();
			if (frameIndex != -1) {
				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						float px = motionEvent.getX();
						float py = motionEvent.getY();
						touchX = px;
						touchY = py;
						activePointerId = motionEvent.getPointerId(0);

						// A touch that starts on the overlay drags the photo; one outside it is
						// ignored until the next ACTION_DOWN.
						if (px >= overlayRect.left && px <= overlayRect.right && py >= overlayRect.top && py <= overlayRect.bottom) {
							isPanning = false;
						} else {
							isPanning = true;
						}
					}
					break;
					case MotionEvent.ACTION_POINTER_DOWN:
						break;
					case MotionEvent.ACTION_MOVE: {
						if (!isPanning) {
							// Only the tracked pointer drags, moving the photo by its change since
							// the last event.
							int idx = motionEvent.findPointerIndex(activePointerId);
							float px = motionEvent.getX(idx);
							float py = motionEvent.getY(idx);
							frameMatrix.postTranslate(px - touchX, py - touchY);
							syncMatrix();

							touchX = px;
							touchY = py;
							invalidate();
						} else {
							return handled;
						}
					}
					break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						activePointerId = -1;
						showGuides = false;
					}
					break;
					case MotionEvent.ACTION_POINTER_UP: {
						rotationAngle = 0;
						showGuides = false;
						// If the lifted finger was the tracked one, tracking moves to the other
						// finger (index 1 or 0) and its position becomes the new start, so the
						// photo does not jump.
						int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
						int pointerId = motionEvent.getPointerId(pointerIndex);
						if (pointerId == activePointerId) {
							int newIndex = pointerIndex == 0 ? 1 : 0;
							touchX = motionEvent.getX(newIndex);
							touchY = motionEvent.getY(newIndex);
							activePointerId = motionEvent.getPointerId(newIndex);
						}
					}
					break;
				}
				// Each handled event re-places the stickers and posts a redraw.
				applyMatrixToStickers(buildFrameMatrix());
				postInvalidate();
				handled = true;
			}
			return handled;
		}

		/**
		 * displayRect becomes the photo's screen bounds and filterRect its pixel bounds; stickers
		 * are then re-placed.
		 */
		private void syncMatrix() {
			displayRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
			frameMatrix.mapRect(displayRect);
			filterRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
			applyMatrixToStickers(buildFrameMatrix());
		}

		/**
		 * Each event's factor is clamped to 0.1..5 and applied about the overlay centre; the
		 * result is then held at or above minScale.
		 */
		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
				float scaleDelta = scaleGestureDetector.getScaleFactor();
				float[] anchor = null;
				if (scaleGestureDetector.isInProgress()) {
					anchor = getOverlayCenter();
					float scale = Math.max(0.1f, Math.min(scaleDelta, 5.0f));
					frameMatrix.postScale(scale, scale, anchor[0], anchor[1]);
				} else {
					anchor = getOverlayCenter();
					float scale = Math.max(0.1f, Math.min(scaleDelta, 5.0f));
					frameMatrix.postScale(scale, scale, anchor[0], anchor[1]);
				}
				// The scale as it stands now, whatever the rotation.
				frameMatrix.getValues(matrixValues);
				float currentScale = (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
				if (currentScale < minScale) {
					// A current scale of 0.04 is multiplied by 0.05 / 0.04 = 1.25 about the same
					// anchor to reach minScale.
					frameMatrix.postScale(minScale / currentScale, minScale / currentScale, anchor[0], anchor[1]);
				}

				syncMatrix();
				invalidate();
				return true;
			}

		}

		/**
		 * basePaint's alpha follows the foreground seek bar and overlayPaint's the background one;
		 * filterPaint carries the SRC_IN mode set in the constructor.
		 */
		Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Paint filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private RotationHelper rotationHelper;
		Paint guidePaint = new Paint();

		/**
		 * Renders the on-screen region into a new bitmap whose longest side is outputSize dp in
		 * pixels, writes it to external storage and returns its path. SaveTask calls it from
		 * doInBackground.
		 */
		private String saveToFile() {
			boolean isTransparent = false;
			int maxSize = FileUtils.dpToPx(context, outputSize);
			float translateX, translateY;
			float targetScale;
			Bitmap outputBitmap;
			Canvas canvas;
			if (frameIndex == -1) {
				// The photo's bounds on screen, so a turned photo is saved whole.
				RectF bounds = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
				frameMatrix.mapRect(bounds);
				translateX = bounds.left;
				translateY = bounds.top;

				int scaledWidth = (int) bounds.width();
				int scaledHeight = (int) bounds.height();

				targetScale = (float) maxSize / Math.max(scaledHeight, scaledWidth);

				int width = (int) (scaledWidth * targetScale);
				int height = (int) (scaledHeight * targetScale);

				// A product truncated to 0 falls back to the on-screen size, so createBitmap never
				// receives a zero dimension.
				width = width > 0 ? width : scaledWidth;
				height = height > 0 ? height : scaledHeight;

				outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				canvas = new Canvas(outputBitmap);
				Matrix matrix = new Matrix();

				matrix.reset();
				// Moving the region's top-left to the origin and then scaling lets drawContent's
				// screen-space matrices land inside the output.
				matrix.postTranslate(-translateX, -translateY);
				matrix.postScale(targetScale, targetScale);
				canvas.setMatrix(matrix);
			} else {
				// With a frame, the region starts at the frame's screen position and spans the
				// frame at baseScale.
				translateX = offsetX;
				translateY = offsetY;
				float overlayWidth = frameBitmap.getWidth();
				float overlayHeight = frameBitmap.getHeight();

				boolean isTall = isTallImage(frameBitmap);
				float baseScale; // scale
				if (isTall) {
					baseScale = Math.min(viewWidth / overlayWidth, viewHeight / overlayHeight);
				} else {
					baseScale = fitScale;
				}

				int scaledWidth = (int) (overlayWidth * baseScale);
				int scaledHeight = (int) (baseScale * overlayHeight);

				targetScale = (float) maxSize / Math.max(scaledHeight, scaledWidth);

				int width = (int) (scaledWidth * targetScale);
				int height = (int) (scaledHeight * targetScale);

				width = width > 0 ? width : scaledWidth;
				height = height > 0 ? height : scaledHeight;

				outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				canvas = new Canvas(outputBitmap);
				Matrix matrix = new Matrix();

				matrix.reset();
				matrix.postTranslate(-translateX, -translateY);
				matrix.postScale(targetScale, targetScale);
				canvas.setMatrix(matrix);
			}

			Matrix stickerMatrix;
			drawContent(canvas);

			// Each sticker is drawn with its own matrix mapped through the same translate and
			// scale; text stickers at their default position start from identity, and other child
			// types are skipped.
			for (int i = 0; i < stickerContainer.getChildCount(); i++) {
				stickerMatrix = new Matrix();
				View stickerView = stickerContainer.getChildAt(i);
				if (stickerView instanceof StickerView) {
					StickerView sticker = (StickerView) stickerView;
					StickerData data = sticker.getStickerData();
					stickerMatrix.set(data.getMatrix());
					stickerMatrix.postTranslate(-translateX, -translateY);
					stickerMatrix.postScale(targetScale, targetScale);
					canvas.setMatrix(stickerMatrix);
					if (sticker.image != null && !sticker.image.isRecycled())
						canvas.drawBitmap(sticker.image, data.posX, data.posY, sticker.paint);
				} else if (stickerView instanceof TextStickerView) {
					TextStickerData data = ((TextStickerView) stickerView).getTextData();
					if (!data.isDefaultPosition())
						stickerMatrix.set(data.getMatrix());
					stickerMatrix.postTranslate(-translateX, -translateY);
					stickerMatrix.postScale(targetScale, targetScale);
					canvas.setMatrix(stickerMatrix);
					FontNames.drawText(canvas, data, screenWidth);
				}
			}
			OutputStream fOut = null;
			// Any reduced alpha needs transparency, so the file is PNG; otherwise JPEG at quality
			// 90.
			if ((basePaint.getAlpha() < 255) || (overlayPaint.getAlpha() < 255)) {
				isTransparent = true;
			}
			// Named by the current time in milliseconds under the app directory, with parent
			// folders created first.
			String outputPath = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory) + System.currentTimeMillis() + (isTransparent ? ".png" : ".jpg");
			new File(outputPath).getParentFile().mkdirs();
			boolean written = false;
			// written stays false when the file cannot be opened, and a failed flush or close also
			// makes the method return null.
			try {
				fOut = new FileOutputStream(outputPath);
				if (isTransparent)
					written = outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				else
					written = outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

				fOut.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				written = false;
				e.printStackTrace();
			} finally {
				try {
					if (fOut != null)
						fOut.close();
				} catch (IOException e) {
					written = false;
				}
			}
			// The output bitmap is only needed until it is compressed; the file is the result.
			outputBitmap.recycle();
			// null when the file could not be written
			return written ? outputPath : null;
		}
	}

	/**
	 * params[0] must be an Integer save code; the task shows a progress dialog, calls saveToFile,
	 * and onPostExecute picks the follow-up from the code.
	 */
	private class SaveTask extends BackgroundTask<Object, Object, Object> {
		ProgressDialog progressDialog;
		int action = 0;
		String savedPath = null;

		@Override
		protected Object doInBackground(Object... params) {
			if (params != null)
				action = (Integer) params[0];
			savedPath = editorView.saveToFile();
			return null;
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog != null)
				progressDialog = null;
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Saving image ...");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
			} catch (Exception e) {

			}
			// A null path means nothing was written: only an error toast, no scan or navigation.
			if (savedPath == null) {
				Toast.makeText(context, getString(R.string.save_image_lib_save_error_message), Toast.LENGTH_LONG).show();
				return;
			}
			if (action == saveCodeSave) {
				super.onPostExecute(result);
				Toast toast = Toast.makeText(context, String.format(getString(R.string.save_image_message), getString(R.string.directory)), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
				toast.show();
				new MediaScanner(getApplicationContext(), new File(savedPath), null);
				finish();
			} else if (action == saveCodeShare) {
				// Shares to Instagram; if starting it throws, a toast is shown and the save screen
				// opens instead.
				try {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
					String shareBody = getString(R.string.hashtag_twitter);
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody + " ");
					shareIntent.setPackage("com.instagram.android");
					startActivity(shareIntent);
				} catch (Exception e) {
					Toast toast = Toast.makeText(context, getString(R.string.no_instagram_app_install), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
					openSaveScreen(savedPath);
				}
			} else if (action == saveCodeOther) {
				openSaveScreen(savedPath);
			}
			// Every successful save is passed to the media scanner so the new file is indexed.
			new MediaScanner(getApplicationContext(), new File(savedPath), null);
		}
	}

	/**
	 * Neutral button of the exit dialog: leaves without saving.
	 */
	class ExitClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	/**
	 * Negative button: does nothing, so the dialog only closes.
	 */
	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * Connects on construction, scans filePath once connected (the type argument is the null
	 * field), and disconnects when the scan completes; the mimeType parameter is not used.
	 */
	final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection scanner;
		private String filePath;
		private String unused;

		public MediaScanner(Context context, File file, String mimeType) {
			filePath = file.getAbsolutePath();
			scanner = new MediaScannerConnection(context, this);
			scanner.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			scanner.scanFile(filePath, unused);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			scanner.disconnect();
		}
	}

	/**
	 * A null bitmap from the adapter clears the frame; otherwise it becomes the frame with a black
	 * mask of the same size.
	 */
	class PatternListener implements PatternAdapter.OnPatternSelectedListener {
		@Override
		public void onPreview(Bitmap bitmap) {
		}

		@Override
		public void onSelected(int pos, Bitmap bitmap) {
			if (bitmap == null)
				setFrame(pos, null, null);
			else
				setFrame(pos, bitmap, createBlackBitmap(bitmap));
		}

		@Override
		public void onReset() {
		}
	}

	/**
	 * Every view added to stickerContainer is cast to DecorateView and given a touch-up listener.
	 */
	class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {
		@Override
		public void onChildViewAdded(View parent, View view) {
			DecorateView child = (DecorateView) view;
			child.setOnDecorateViewTouchUp(new DecorateTouchListener());
		}

		@Override
		public void onChildViewRemoved(View parent, View view) {
		}

		class DecorateTouchListener implements DecorateView.TouchUpListener {
			@Override
			public void onTouchUp(DecorateData data) {
				// On each touch-up the sticker's data receives the shared combinedMatrix from
				// buildFrameMatrix, the current frame transform.
				data.setTransform(buildFrameMatrix());
			}
		}
	}
}
