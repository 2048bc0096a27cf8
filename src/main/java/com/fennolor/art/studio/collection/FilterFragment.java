/*
 * Hosts a photo-effect panel where the user picks a texture and an overlay from two horizontal
 * thumbnail strips, and renders the result off the UI thread. A caller supplies the photo with
 * setSourceBitmap and a BitmapCallback. Thumbnail clicks copy the adapters' selections into
 * effectParams and call startRender. Its RenderTask repaints the source into a reusable
 * renderBitmap, blends the chosen overlay and then the texture onto it, and hands the bitmap back
 * through the callback. effectStore keeps a snapshot of the parameters taken when a control is
 * used, so cancelling or dismissing the panel restores and re-renders them. A ViewSwitcher toggles
 * the controls panel (child 0) against its other child (1), and a ViewFlipper slides between tab
 * pages.
 */
package com.fennolor.art.studio.collection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.fennolor.art.studio.adapter.ThumbAdapter;
import com.fennolor.art.studio.task.BackgroundTask;
import com.fennolor.art.studio.utils.EffectParameters;
import com.fennolor.art.studio.utils.EffectUtils;

public class FilterFragment extends Fragment {

    /**
     * Static, so every instance shares them; initPaints replaces both each time any instance runs
     * onActivityCreated.
     */
    public static Paint sepiaPaint;
    public static Paint grayPaint;

    static boolean sdkFailed;

    static {
        sdkFailed = false;
        try {
            sdkFailed = false;
        } catch (Exception e) {
            sdkFailed = true;
        }


    }


    /**
     * Receives renderBitmap from RenderTask.onPostExecute once a render finishes while the
     * fragment is attached.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bmp);
    }
    /**
     * Created lazily by RenderTask.onPreExecute and reused across renders; onPause dismisses it so
     * a render's dialog does not stay up over a paused screen.
     */
    public ProgressDialog progressDialog;
    /**
     * True from a render's onPreExecute until its onPostExecute, or cleared early when
     * doInBackground finds the fragment detached.
     */
    boolean rendering;
    RenderTask renderTask;
    private Bitmap sourceBitmap;
    Bitmap previewBitmap;
    /**
     * Mutable ARGB_8888 working copy of sourceBitmap that each render overwrites and the callback
     * receives; setSourceBitmap nulls it so the next render allocates one at the new size.
     */
    Bitmap renderBitmap;
    int thumbSaveSize;
    private int thumbSize;
    /**
     * Snapshot of effectParams taken before a control action; revertEdits copies it back when the
     * user cancels or dismisses the panel.
     */
    EffectParameters effectStore;
    ThumbAdapter textureAdapter;
    ThumbAdapter overlayAdapter;
    /**
     * Told through onLockedItem when a thumbnail beyond freeCount is clicked while
     * EffectUtils.unlocked is false.
     */
    EffectUtils.LockedItemListener overlayListener;
    EffectUtils.ViewReadyListener navListener;
    EffectUtils.LayoutReadyListener renderListener;
    private ViewSwitcher viewSwitcher;
    ViewFlipper contentFlipper;
    int currentTab;
    Activity activity;
    TextView currentLabel;
    Button[] tabButtons;

    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;

    Context appContext;
    private boolean initializing;
    FilterFragment2.FilterMarker navCallback;
    FilterFragment2.FilterSelectListener stateCallback;

    private boolean showNavigation;

    int bitmapWidth;
    int bitmapHeight;

    /**
     * Live parameters read by every render; restored from saved state or arguments in
     * onActivityCreated and written out in onSaveInstanceState.
     */
    public EffectParameters effectParams;
    FilterFragment.BitmapCallback callback;

    /**
     * initializing stays true until onActivityCreated ends, which keeps the setup call to showTab
     * from reporting a tab selection to stateCallback.
     */
    public FilterFragment() {
        currentTab = 0;
        thumbSize = 1000;
        effectStore = new EffectParameters();
        rendering = false;
        initializing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void setCallback(FilterFragment.BitmapCallback callback) {
        this.callback = callback;
    }

    public void setNavListener(FilterFragment2.FilterMarker listener) {
        this.navCallback = listener;
    }

    public void setStateListener(FilterFragment2.FilterSelectListener listener) {
        this.stateCallback = listener;
    }

    public void setShowNavigation(boolean show) {
        this.showNavigation = show;
    }

    /**
     * Returns true only when the controls panel was open and has now been closed, so a caller can
     * tell whether the dismiss was consumed.
     */
    public boolean dismissPanel() {
        return hideControlsIfShown();
    }

    /**
     * Child 0 is the controls panel that showTab opens. Closing it discards unconfirmed edits
     * through revertEdits before switching to child 1. When the panel is already closed nothing
     * changes and false is returned.
     */
    public boolean hideControlsIfShown() {
        boolean wasVisible;
        if (viewSwitcher.getDisplayedChild() == 0) {
            wasVisible = true;
            revertEdits();
            viewSwitcher.setDisplayedChild(1);
        } else {
            wasVisible = false;
        }
        return wasVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sdkFailed) {
            EffectUtils.init(getActivity());

        }
        progressDialog = null;

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The key comes from a string resource, the same one onActivityCreated reads, so the
        // parameters survive the fragment being recreated.
        bundle.putParcelable(getString(cas.chinese.tattoo.photo.editor.R.string.effect_parameter_bundle_name), this.effectParams);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.thumbSaveSize = (int) getResources().getDimension(cas.chinese.tattoo.photo.editor.R.dimen.thumb_save_size);
        View view = inflater.inflate(cas.chinese.tattoo.photo.editor.R.layout.horizontal_fragment_filter, container, false);
        LinearLayout instaFilterUI = (LinearLayout) view.findViewById(cas.chinese.tattoo.photo.editor.R.id.ll_fragment_effect_navigation);
        // showNavigation must be set before the view is created; changing it afterwards does not
        // touch this row.
        if (this.showNavigation) {
            instaFilterUI.setVisibility(View.VISIBLE);
        } else {
            instaFilterUI.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both fields hold the same activity; onActivityCreated assigns them again.
        this.appContext = getActivity();
        this.activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state wins over arguments, and a fresh EffectParameters is used when neither holds
        // one, so effectParams is non-null from here on.
        if (savedInstanceState != null) {
            this.effectParams = (EffectParameters) savedInstanceState.getParcelable(getString(cas.chinese.tattoo.photo.editor.R.string.effect_parameter_bundle_name));
        } else if (getArguments() != null) {
            this.effectParams = (EffectParameters) getArguments().getParcelable(getString(cas.chinese.tattoo.photo.editor.R.string.effect_parameter_bundle_name));
        }
        if (this.effectParams == null) {
            this.effectParams = new EffectParameters();
        }

        // Order matters: effectParams must exist before initAdapters reads its indexes.
        // viewSwitcher, contentFlipper, the animations and currentLabel must all be found before
        // showTab and updateTabLabel use them.
        this.appContext = getActivity();
        this.activity = getActivity();
        initPaints();
        initAdapters();
        viewSwitcher = (ViewSwitcher) getView().findViewById(cas.chinese.tattoo.photo.editor.R.id.viewswitcher);
        contentFlipper = (ViewFlipper) getView().findViewById(cas.chinese.tattoo.photo.editor.R.id.control_container);

        slideInLeft = AnimationUtils.loadAnimation(activity, cas.chinese.tattoo.photo.editor.R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(activity, cas.chinese.tattoo.photo.editor.R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(activity, cas.chinese.tattoo.photo.editor.R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(activity, cas.chinese.tattoo.photo.editor.R.anim.slide_out_right);
        currentLabel = (TextView) getView().findViewById(cas.chinese.tattoo.photo.editor.R.id.lib_current_adjustmen_label);

        // showTab opens the panel (child 0) while initializing is still true, then the switcher
        // goes straight back to child 1, so the page and label are prepared with the panel closed.
        showTab(currentTab);
        viewSwitcher.setDisplayedChild(1);
        updateTabLabel(currentTab);
        // Listeners are told only after every view and adapter is wired up.
        if (navListener != null) {
            navListener.onViewReady();
        }
        if (renderListener != null) {
            renderListener.onLayoutReady();
        }


        // From here on showTab reports selections to stateCallback.
        this.initializing = false;
    }

    /**
     * Both strips use the same colours, thumb size and screen width. Each adapter gets a click
     * listener that may trigger a render, and a selection listener that writes the index straight
     * into effectParams.
     */
    private void initAdapters() {
        textureAdapter = new ThumbAdapter(
                EffectUtils.textureThumbIds,
                new TextureChangeListener(),
                cas.chinese.tattoo.photo.editor.R.color.white_fa,
                cas.chinese.tattoo.photo.editor.R.color.red_main,
                thumbSize,
                EffectUtils.getScreenWidth(activity)
        );
        textureAdapter.setSelectionListener(new TextureIndexListener());

        overlayAdapter = new ThumbAdapter(
                EffectUtils.overlayThumbIds,
                new OverlayChangeListener(),
                cas.chinese.tattoo.photo.editor.R.color.white_fa,
                cas.chinese.tattoo.photo.editor.R.color.red_main,
                thumbSize,
                EffectUtils.getScreenWidth(activity)
        );
        overlayAdapter.setSelectionListener(new OverlayIndexListener());


        RecyclerView texture = (RecyclerView) getView().findViewById(cas.chinese.tattoo.photo.editor.R.id.texture_RecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(appContext);
        linearLayoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        texture.setLayoutManager(linearLayoutManager);
        texture.setAdapter(textureAdapter);
        texture.setItemAnimator(new DefaultItemAnimator());

        RecyclerView overlay = (RecyclerView) getView().findViewById(cas.chinese.tattoo.photo.editor.R.id.overlay_RecyclerView);
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(appContext);
        linearLayoutManager1.setOrientation(OrientationHelper.HORIZONTAL);
        overlay.setLayoutManager(linearLayoutManager1);
        overlay.setAdapter(overlayAdapter);
        overlay.setItemAnimator(new DefaultItemAnimator());


        // Marks the restored selections, so a recreated fragment highlights the texture and
        // overlay it had before.
        this.textureAdapter.setSelectedIndex(this.effectParams.textureIndex);
        this.overlayAdapter.setSelectedIndex(this.effectParams.overlayIndex);

    }


    void refreshView() {

    }

    /**
     * Width and height are cached because loadOverlayBitmap compares the overlay's orientation
     * with them; a null bmp fails here with a NullPointerException.
     */
    public void setSourceBitmap(Bitmap bmp) {
        this.sourceBitmap = bmp;
        this.bitmapWidth = this.sourceBitmap.getWidth();
        this.bitmapHeight = this.sourceBitmap.getHeight();
        this.renderBitmap = null;
    }

    /**
     * Any previous preview bitmap is recycled before being dropped, so nothing else may still be
     * drawing it.
     */
    public void setPreviewBitmap(Bitmap bmp) {
        setSourceBitmap(bmp);
        if (this.previewBitmap != null && !this.previewBitmap.isRecycled()) {
            this.previewBitmap.recycle();
        }
        this.previewBitmap = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @SuppressLint({"NewApi"})
    public void blendOverlay(Bitmap src, Bitmap dest, int mode) {
        Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPaint.setFilterBitmap(true);
        PorterDuff.Mode actualMode = PorterDuff.Mode.SCREEN;
        if (mode == 0) {
            actualMode = PorterDuff.Mode.OVERLAY;
        }
        drawPaint.setXfermode(new PorterDuffXfermode(actualMode));
        Xfermode screenOverlayMode = drawPaint.getXfermode();
        // Mode 2 draws the overlay without blending
        if (mode == 2) {
            screenOverlayMode = null;
        }
        drawPaint.setXfermode(screenOverlayMode);
        Matrix scaleMatrix = new Matrix();
        float scaleX = ((float) dest.getWidth()) / ((float) src.getWidth());
        float scaleY = ((float) dest.getHeight()) / ((float) src.getHeight());
        scaleMatrix.reset();
        Canvas canvas = new Canvas(dest);
        scaleMatrix.postScale(scaleX, scaleY);
        canvas.drawBitmap(src, scaleMatrix, drawPaint);
    }

    @SuppressLint({"NewApi"})
    public void applyTexture(Bitmap src, int index, boolean isThumb) {
        if (index != 0 && isAdded()) {
            Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The blend comes from the texture's entry in textureBlendModes. Overlay entries fall
            // back to MULTIPLY at or below GINGERBREAD_MR1, since PorterDuff.Mode.OVERLAY only
            // exists from API 11. Entries that are neither multiply nor overlay use SCREEN.
            if (EffectUtils.textureBlendModes[index] == EffectUtils.blendMultiply) {
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            } else if (EffectUtils.textureBlendModes[index] != EffectUtils.blendOverlay) {
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            } else {
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
            }
            Matrix scaleMatrix = new Matrix();
            Bitmap bmp = null;
            // Thumbnails decode the small thumb resource. Full renders decode the full texture, at
            // half width and height (inSampleSize 2) when EffectUtils.getMaxMemory() is not above
            // 1.024E7.
            if (isThumb) {
                bmp = BitmapFactory.decodeResource(getResources(), EffectUtils.textureThumbIds[index]);
            } else {
                BitmapFactory.Options bitmapLoadOpts = new BitmapFactory.Options();
                if (((double) EffectUtils.getMaxMemory()) > 1.024E7d) {
                    bitmapLoadOpts.inSampleSize = 1;
                } else {
                    bitmapLoadOpts.inSampleSize = 2;
                }
                bmp = BitmapFactory.decodeResource(getResources(), EffectUtils.textureIds[index], bitmapLoadOpts); }
            // The texture is stretched to cover src exactly: a 1024x1024 texture on a 2048x1536
            // photo scales by 2.0 and 1.5.
            float scaleX = ((float) src.getWidth()) / ((float) bmp.getWidth());
            float scaleY = ((float) src.getHeight()) / ((float) bmp.getHeight());
            scaleMatrix.reset();
            Canvas canvas = new Canvas(src);
            scaleMatrix.postScale(scaleX, scaleY);
            canvas.drawBitmap(bmp, scaleMatrix, drawPaint);
            // Decoded for this call alone, so it is recycled straight after drawing; the src check
            // keeps the target itself from being recycled.
            if (bmp != null && src != bmp) {
                bmp.recycle();
            }
        }
    }

    /**
     * Returns null when detached, or when overlayIndex is 0 or outside overlayIds, which the
     * render treats as no overlay. Otherwise the caller owns the returned bitmap and must recycle
     * it.
     */
    Bitmap loadOverlayBitmap(int overlayIndex) {
        if (!isAdded()) {
            return null;
        }
        BitmapFactory.Options bitmapLoadOpts = new BitmapFactory.Options();
        bitmapLoadOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (((double) EffectUtils.getMaxMemory()) > 1.024E7d) {
            bitmapLoadOpts.inSampleSize = 1;
        } else {
            bitmapLoadOpts.inSampleSize = 2;
        }
        Bitmap tmp = null;
        if (overlayIndex > 0 && overlayIndex < EffectUtils.overlayIds.length) {
            tmp = BitmapFactory.decodeResource(getResources(), EffectUtils.overlayIds[overlayIndex], bitmapLoadOpts);
            Bitmap overlayBitmap = tmp;
            // The decoder may return another config despite inPreferredConfig. In that case the
            // bitmap is converted to ARGB_8888, and the decoded one is recycled when copy returns
            // a new bitmap.
            if (tmp.getConfig() != Bitmap.Config.ARGB_8888) {
                overlayBitmap = tmp.copy(Bitmap.Config.ARGB_8888, false);
                if (overlayBitmap != tmp) {
                    tmp.recycle();
                }
                tmp = overlayBitmap;
            }
            // These locals shadow the fields; the fields hold the photo size cached by
            // setSourceBitmap.
            int bitmapWidth = tmp.getWidth();
            int bitmapHeight = tmp.getHeight();
            // Rotate the overlay when its orientation differs from the photo's
            if ((this.bitmapHeight > this.bitmapWidth && bitmapHeight < bitmapWidth) || (this.bitmapHeight < this.bitmapWidth && bitmapHeight > bitmapWidth)) {
                // A landscape photo of 3000x2000 with a portrait overlay of 800x1200 turns the
                // overlay 90 degrees to 1200x800, so the later stretch distorts it less. A square
                // photo or a square overlay never triggers a turn.
                Matrix rotateMatrix = new Matrix();
                Bitmap rotatedBitmap = null;
                rotateMatrix.postRotate(90.0f);
                rotatedBitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), rotateMatrix, true);
                if (rotatedBitmap != tmp) {
                    tmp.recycle();
                }
                tmp = rotatedBitmap;

            }
        }
        return tmp;
    }

    /**
     * Maps overlay index 2 to mode 2, a plain draw in blendOverlay, and every other index to mode
     * 1, SCREEN.
     */
    static int toBlendMode(int overlayIndex) {
        int blendMode = 1;
        if (overlayIndex == 2) {
            blendMode = 2;
        }
        return blendMode;
    }

    /**
     * Writes a static flag in EffectUtils, so it affects every instance. When true, the click
     * listeners render items beyond freeCount instead of reporting them as locked.
     */
    public void setAutoApply(boolean autoApply) {
        EffectUtils.unlocked = autoApply;
    }

    /**
     * Only indexes 0 and 1 have buttons. Any other index leaves the label unchanged.
     */
    private void updateTabLabel(int index) {
        // The two buttons are looked up once and cached, so the first call must come after the
        // view exists.
        if (this.tabButtons == null) {
            this.tabButtons = new Button[2];
            this.tabButtons[0] = (Button) getView().findViewById(cas.chinese.tattoo.photo.editor.R.id.button_light);
            this.tabButtons[1] = (Button) getView().findViewById(cas.chinese.tattoo.photo.editor.R.id.button_texture);
        }
        if (index >= 0 && index < this.tabButtons.length) {
            this.currentLabel.setText(this.tabButtons[index].getText());
        }
    }

    /**
     * Tabs 2 and 3 reuse the titles of 0 and 1, and any other index gives "Effect". Needs
     * tabButtons, which updateTabLabel fills during onActivityCreated.
     */
    public String getTabTitle(int index) {
        if (index < 0 || index > 3) {
            return "Effect";
        }
        if (index == 3) {
            index = 1;
        } else if (index == 2) {
            index = 0;
        }
        return this.tabButtons[index].getText().toString();
    }

    /**
     * Every id except cancel first snapshots effectParams into effectStore, so a later cancel
     * reverts only to the state before the last action. Ok keeps the current parameters, since the
     * snapshot now matches them. Reset clears them and re-renders, and unknown ids still take the
     * snapshot.
     */
    public void myClickHandler(int id) {
        if (id != cas.chinese.tattoo.photo.editor.R.id.button_lib_cancel) {
            this.effectStore.set(this.effectParams);
        }
        if (id == cas.chinese.tattoo.photo.editor.R.id.button_light) {
            showTab(2);
        } else if (id == cas.chinese.tattoo.photo.editor.R.id.button_texture) {
            showTab(3);
        } else if (id == cas.chinese.tattoo.photo.editor.R.id.button_filter_reset) {
            resetFilter();
        } else if (id == cas.chinese.tattoo.photo.editor.R.id.button_lib_cancel) {
            revertEdits();
            viewSwitcher.setDisplayedChild(1);
        } else if (id == cas.chinese.tattoo.photo.editor.R.id.button_lib_ok) {
            viewSwitcher.setDisplayedChild(1);
        }
    }


    /**
     * Same effect as pressing cancel: unconfirmed changes are reverted and re-rendered before the
     * panel closes.
     */
    public void hideLibrary() {
        revertEdits();
        this.viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Commits the current parameters as the new snapshot, so a later revert keeps them.
     */
    public void confirmLibrary() {
        this.effectStore.set(this.effectParams);
        this.viewSwitcher.setDisplayedChild(1);
    }

    // Restores the stored parameters if they differ from the current ones
    private void revertEdits() {
        // Re-renders only when something changed, and moves the strip highlights back together
        // with the parameters.
        if (this.effectParams.isDifferent(this.effectStore)) {
            this.effectParams.set(this.effectStore);
            this.textureAdapter.setSelectedIndex(this.effectParams.textureIndex);
            this.overlayAdapter.setSelectedIndex(this.effectParams.overlayIndex);
            startRender();
        }
    }

    /**
     * The child index equals tabIndex for tabs 0 to 3, and tabs 4 to 12 all share child 4. Moving
     * to a higher child slides the page in from the right, otherwise from the left; going from
     * child 3 to tab 2 uses slideInLeft and slideOutRight. The stateCallback notice and the switch
     * to the controls panel happen even when the page is already shown.
     */
    void showTab(int tabIndex) {
        if (!(this.initializing || this.stateCallback == null)) {
            this.stateCallback.onFilterSelected(tabIndex);
        }
        this.viewSwitcher.setDisplayedChild(0);
        int oldTab = this.contentFlipper.getDisplayedChild();
        if (tabIndex == 0) {
            updateTabLabel(0);
            if (oldTab == 0) {
                // Already on this page: return without replaying the animation.
                return;
            }
            this.contentFlipper.setInAnimation(this.slideInLeft);
            this.contentFlipper.setOutAnimation(this.slideOutRight);
            this.contentFlipper.setDisplayedChild(0);
        }
        if (tabIndex == 1) {
            updateTabLabel(1);
            if (oldTab == 1) {
                return;
            }
            if (oldTab == 0) {
                this.contentFlipper.setInAnimation(this.slideInRight);
                this.contentFlipper.setOutAnimation(this.slideOutLeft);
            } else {
                this.contentFlipper.setInAnimation(this.slideInLeft);
                this.contentFlipper.setOutAnimation(this.slideOutRight);
            }
            this.contentFlipper.setDisplayedChild(1);
        }
        if (tabIndex == 2) {
            updateTabLabel(0);
            if (oldTab == 2) {
                return;
            }
            if (oldTab == 3 || oldTab == 4) {
                this.contentFlipper.setInAnimation(this.slideInLeft);
                this.contentFlipper.setOutAnimation(this.slideOutRight);
            } else {
                this.contentFlipper.setInAnimation(this.slideInRight);
                this.contentFlipper.setOutAnimation(this.slideOutLeft);
            }
            this.contentFlipper.setDisplayedChild(2);
        }
        if (tabIndex == 3) {
            updateTabLabel(1);
            if (oldTab == 3) {
                return;
            }
            if (oldTab == 4) {
                this.contentFlipper.setInAnimation(this.slideInLeft);
                this.contentFlipper.setOutAnimation(this.slideOutRight);
            } else {
                this.contentFlipper.setInAnimation(this.slideInRight);
                this.contentFlipper.setOutAnimation(this.slideOutLeft);
            }
            this.contentFlipper.setDisplayedChild(3);
        }
        // The label keeps whatever text it had for these indexes. The flipper only moves when
        // child 4 is not already shown.
        if (tabIndex == 4 || tabIndex == 6 || tabIndex == 7 || tabIndex == 5 || tabIndex == 8 || tabIndex == 9 || tabIndex == 10 || tabIndex == 11 || tabIndex == 12) {
            updateTabLabel(tabIndex);
            if (oldTab != 4) {
                this.contentFlipper.setInAnimation(this.slideInRight);
                this.contentFlipper.setOutAnimation(this.slideOutLeft);
                this.contentFlipper.setDisplayedChild(4);
            }
        }
    }

    /**
     * A click on a free item (index up to freeCount) or on any item while unlocked commits both
     * strips' selections and renders. A locked item only raises onLockedItem. The check uses <=,
     * so index freeCount itself counts as free.
     */
    class TextureChangeListener implements ThumbAdapter.ClickListener {
        TextureChangeListener() {
        }

        @Override
        public void onItemClicked(int textureIndex) {
            if (EffectUtils.unlocked || textureIndex <= FilterFragment.this.textureAdapter.freeCount) {
                FilterFragment.this.saveSelections();
            } else {
                FilterFragment.this.notifyChanged();
            }
        }
    }

    /**
     * Writes the index straight into effectParams without rendering; rendering happens through
     * saveSelections or startRender.
     */
    class TextureIndexListener implements ThumbAdapter.SelectionListener {
        TextureIndexListener() {
        }

        @Override
        public void onItemSelected(int textureIndex) {
            FilterFragment.this.effectParams.textureIndex = textureIndex;
        }
    }

    /**
     * Same rule as the texture strip, checked against the overlay adapter's freeCount.
     */
    class OverlayChangeListener implements ThumbAdapter.ClickListener {
        OverlayChangeListener() {
        }

        @Override
        public void onItemClicked(int overlayIndex) {
            if (EffectUtils.unlocked || overlayIndex <= FilterFragment.this.overlayAdapter.freeCount) {
                FilterFragment.this.saveSelections();
            } else {
                FilterFragment.this.notifyChanged();
            }
        }
    }

    class OverlayIndexListener implements ThumbAdapter.SelectionListener {


        OverlayIndexListener() {
        }


        @Override
        public void onItemSelected(int overlayIndex) {
            FilterFragment.this.effectParams.overlayIndex = overlayIndex;
        }
    }

    /**
     * Only reports the locked click through the listener; no render is started.
     */
    void notifyChanged() {
        if (this.overlayListener != null) {
            this.overlayListener.onLockedItem();
        }
    }


    /**
     * Clears every parameter, moves the highlights to match and starts a render, unlike resetAll.
     */
    void resetFilter() {
        this.effectParams.reset();
        refreshPreview();
    }

    /**
     * Copies the given parameters in, moves the strip highlights to match and re-renders.
     */
    public void applyParams(EffectParameters params) {
        this.effectParams.set(params);
        refreshPreview();
    }



    /**
     * Resets parameters and highlights without starting a render, so the last rendered bitmap
     * stays as it was until the next startRender.
     */
    void resetAll() {
        this.effectParams.reset();
        syncAdapters();
        refreshView();
    }

    void refreshPreview() {
        refreshView();
        syncAdapters();
        startRender();
    }

    void syncAdapters() {
        this.textureAdapter.setSelectedIndex(this.effectParams.textureIndex);
        this.overlayAdapter.setSelectedIndex(this.effectParams.overlayIndex);
    }


    /**
     * Reads both adapters' current selections, so a click in one strip also re-reads the other,
     * then renders.
     */
    void saveSelections() {
        this.effectParams.textureIndex = this.textureAdapter.getSelectedIndex();
        this.effectParams.overlayIndex = this.overlayAdapter.getSelectedIndex();
        startRender();
    }

    /**
     * Starts a new RenderTask only when none exists or the last one is no longer RUNNING; a call
     * during a running render returns without queuing another. Exceptions thrown by execute are
     * dropped.
     */
    public void startRender() {
        if (this.renderTask == null || this.renderTask.getStatus() != BackgroundTask.Status.RUNNING) {
            this.renderTask = new RenderTask();
            try {
                this.renderTask.execute();
            } catch (Exception e) {
            }
        }
    }

    /**
     * onPreExecute shows the progress dialog. doInBackground rebuilds renderBitmap from
     * sourceBitmap and applies the overlay, then the texture. onPostExecute hides the dialog and
     * passes renderBitmap to callback.
     */
    class RenderTask extends BackgroundTask<Void, Void, Void> {
        Matrix scaleMatrix;
        Paint drawPaint;
        int lastOverlay;

        RenderTask() {
            this.lastOverlay = -1;
            this.scaleMatrix = new Matrix();
            this.drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (FilterFragment.this.isAdded()) {
                // The first render after setSourceBitmap makes a mutable copy, which Canvas needs.
                // Later renders paint the source back over the same buffer to wipe the previous
                // effects, which relies on the buffer still matching the source size.
                if (FilterFragment.this.renderBitmap == null) {
                    FilterFragment.this.renderBitmap = FilterFragment.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888,true);
                } else {
                    new Canvas(FilterFragment.this.renderBitmap).drawBitmap(FilterFragment.this.sourceBitmap, 0, 0, new Paint());
                }
                new Canvas(FilterFragment.this.renderBitmap).drawBitmap(FilterFragment.this.sourceBitmap, 0, 0, new Paint());
                // Checked again because the fragment may have been detached while copying;
                // loadOverlayBitmap and applyTexture also check before touching resources.
                if (FilterFragment.this.isAdded()) {
                    applyOverlay(FilterFragment.this.renderBitmap);
                } else {
                    FilterFragment.this.setShowNavigation(true);
                    FilterFragment.this.rendering = false;
                }
            } else {
                FilterFragment.this.rendering = false;
            }
            return null;
        }

        /**
         * The overlay is blended first and the texture on top, both in place on src. A null layer,
         * from index 0 or a detached fragment, skips the overlay but the texture step still runs.
         */
        void applyOverlay(Bitmap src){
       Bitmap layer = FilterFragment.this.loadOverlayBitmap(FilterFragment.this.effectParams.overlayIndex);
        if (layer != null && !layer.isRecycled()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                FilterFragment.this.blendOverlay(layer, src, FilterFragment.toBlendMode(FilterFragment.this.effectParams.overlayIndex));
            } else if (FilterFragment.toBlendMode(FilterFragment.this.overlayAdapter.getSelectedIndex()) != 0) {
                FilterFragment.this.blendOverlay(layer, src, FilterFragment.toBlendMode(FilterFragment.this.effectParams.overlayIndex));
            }
            // Loaded for this render alone
            layer.recycle();
        }
        FilterFragment.this.applyTexture(src, FilterFragment.this.effectParams.textureIndex, false);
    }

        @Override
        protected void onPreExecute() {
            // Creating and showing the dialog can fail once the activity is gone, so failures are
            // caught and the render carries on.
            FilterFragment.this.rendering = true;
            try {
                if (FilterFragment.this.progressDialog == null) {
                    FilterFragment.this.progressDialog = new ProgressDialog(FilterFragment.this.appContext);
                }
                FilterFragment.this.progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            FilterFragment.this.rendering = false;
            try {
                FilterFragment.this.progressDialog.dismiss();
            } catch (Exception e) {
            }
            // Delivered only while attached, and callback must have been set with setCallback. The
            // receiver gets the shared renderBitmap itself, which the next render overwrites.
            if (FilterFragment.this.isAdded()) {
                FilterFragment.this.callback.onBitmapReady(FilterFragment.this.renderBitmap);
            }
        }
    }

    /**
     * Builds two colour-matrix paints. The first mixes each output red, green and blue from
     * weighted input red, green and blue and passes alpha through. The second removes all
     * saturation to give grey. Called from onActivityCreated, so both are replaced each time.
     */
    public static void initPaints() {
        sepiaPaint = new Paint();
        ColorMatrix sepiaMatrix = new ColorMatrix();
        sepiaMatrix.set(new float[]{0.393f, 0.769f, 0.189f, 0.0f, 0.0f, 0.349f, 0.686f, 0.168f, 0.0f, 0.0f, 0.272f, 0.534f, 0.131f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f});
        sepiaPaint.setColorFilter(new ColorMatrixColorFilter(sepiaMatrix));
        grayPaint = new Paint();
        ColorMatrix grayMatrix = new ColorMatrix();
        grayMatrix.setSaturation(0.0f);
        grayPaint.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
    }
}
