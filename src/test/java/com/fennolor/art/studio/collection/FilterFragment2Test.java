/*
 * Tests the filter screen FilterFragment2 and the FilterFragment list inside it. A grey 100x60
 * photo is filtered, and the shown pixel is compared with blend, which does the expected
 * per-channel arithmetic. Rendering runs as a BackgroundTask, so every click or pick waits on the
 * list's renderTask while idling the main looper. The callback records a closed screen, or the
 * applied bitmap and its params. The later tests call the list directly for blend modes, overlay
 * sizing, and the one-render-at-a-time rule.
 */
package com.fennolor.art.studio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.art.studio.helper.FilterParams;
import com.fennolor.art.studio.task.BackgroundTask;

import cas.chinese.tattoo.photo.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterFragment2Test {

    // The art's colours: textures 1-3 and overlays 1-3.
    static final int T1 = 0xFF8040, T2 = 0x40C080, T3 = 0x4060FF, O1 = 0x800040, O2 = 0x20A0A0, O3 = 0xA0A020;
    /**
     * Every channel is 0x40, below half, so the dark-half overlay formula in blend holds for it.
     */
    static final int GREY = 0x404040;

    FragmentActivity activity;
    FilterFragment2 screen;
    /**
     * Shared and never drawn on, so the first test can check that the photo itself stays grey
     * after an apply.
     */
    final Bitmap photo = solid(100, 60);
    Bitmap applied;
    FilterParams appliedParams;
    boolean closed;

    /**
     * Kept so a test can recreate the activity and look up the new fragment by its tag.
     */
    ActivityController<FragmentActivity> controller;
    final FilterFragment2.FilterCallback callback = new FilterFragment2.FilterCallback() {
        public void onFilterClosed() {
            closed = true;
        }

        public void onFilterApplied(Bitmap result, FilterParams params) {
            applied = result;
            appliedParams = params;
        }
    };

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        screen = new FilterFragment2();
        // The tag lets the recreated screen be found again after controller.recreate.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen, "FULL_FRAGMENT").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        screen.setCallback(callback);
    }

    static Bitmap solid(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF000000 | GREY);
        return b;
    }

    /** Per channel: 'm' multiply, 's' screen, 'o' overlay (dst below half), 'n' plain source. */
    static int blend(char mode, int dst, int src) {
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int d = (dst >> shift) & 0xFF, s = (src >> shift) & 0xFF;
            int c = mode == 'm' ? d * s / 255 : mode == 's' ? d + s - d * s / 255 : mode == 'o' ? 2 * d * s / 255 : s;
            out |= c << shift;
        }
        return out;
    }

    static void assertColor(int expected, int actual) {
        for (int shift = 16; shift >= 0; shift -= 8) {
            int e = (expected >> shift) & 0xFF, a = (actual >> shift) & 0xFF;
            // A tolerance of 3 per channel covers rounding in the real blend. Only the three
            // colour channels are compared.
            assertTrue(String.format("expected %06x, got %08x", expected, actual), Math.abs(e - a) <= 3);
        }
    }

    void awaitRender() throws InterruptedException {
        // Reads the task once and waits up to 1000 times 5 ms for it to finish. If there is no
        // task or time runs out, it returns without asserting.
        BackgroundTask<?, ?, ?> task = screen.filterList.renderTask;
        for (int i = 0; i < 1000 && task != null && task.getStatus() != BackgroundTask.Status.FINISHED; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void click(int id) throws InterruptedException {
        // Calls the screen's click handler with the view directly, then waits for any render that
        // starts.
        screen.myClickHandler(activity.findViewById(id));
        awaitRender();
    }

    void pick(int listId, int index) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        // Idling first lets the list lay out its rows, so the view holder exists.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        awaitRender();
    }

    int shown() {
        ImageView view = activity.findViewById(R.id.imageView1);
        // (50,30) is the centre of the 100x60 photo.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(50, 30);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.txt_fragment_effect_title)).getText().toString();
    }

    @Test
    public void textureThenOverlayRenderOntoACopyAndApplyHandsThemOn() throws Exception {
        screen.showFilteredBitmap(photo, new FilterParams());
        awaitRender();
        click(R.id.button_texture);
        assertEquals("Texture", title());
        pick(R.id.texture_RecyclerView, 1);
        assertColor(blend('m', GREY, T1), shown());
        click(R.id.button_apply_filter);
        assertEquals("Effects", title());
        click(R.id.button_light);
        pick(R.id.overlay_RecyclerView, 1);
        // The overlay screens O1 onto the grey, and the texture then multiplies over that result,
        // so the texture ends up on top.
        int expected = blend('m', blend('s', GREY, O1), T1);
        assertColor(expected, shown());
        click(R.id.button_apply_filter);
        // The first apply closes the overlay list. The second hands the result to the callback.
        click(R.id.button_apply_filter);
        assertColor(expected, applied.getPixel(10, 10));
        assertEquals(1, appliedParams.textureIndex);
        assertEquals(1, appliedParams.overlayIndex);
        assertColor(GREY, photo.getPixel(10, 10));
    }

    @Test
    public void aRecreatedScreenStillConfirmsAPickBeforeApplyHandsItOn() throws Exception {
        controller.recreate();
        activity = controller.get();
        screen = (FilterFragment2) activity.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
        // The new fragment instance does not have the old callback, so it is set again.
        screen.setCallback(callback);
        screen.showFilteredBitmap(photo, new FilterParams());
        awaitRender();
        click(R.id.button_texture);
        pick(R.id.texture_RecyclerView, 1);
        click(R.id.button_apply_filter);
        // The first apply only confirms the pick and must not pass anything on yet.
        assertNull(applied);
        click(R.id.button_apply_filter);
        assertEquals(1, appliedParams.textureIndex);
    }

    @Test
    public void cancelRestoresTheCommittedChoiceResetClearsBothAndApplyWithoutResultCloses() throws Exception {
        // With null params, apply closes the screen at once and passes no result.
        screen.showFilteredBitmap(photo, null);
        click(R.id.button_apply_filter);
        assertTrue(closed);
        assertNull(applied);

        screen.showFilteredBitmap(photo, new FilterParams());
        awaitRender();
        click(R.id.button_texture);
        pick(R.id.texture_RecyclerView, 1);
        click(R.id.button_apply_filter);
        click(R.id.button_light);
        pick(R.id.overlay_RecyclerView, 2);
        // Overlay 2 uses the plain-source mode, so O2 replaces the grey, and T1 then multiplies
        // over it.
        assertColor(blend('m', O2, T1), shown());
        click(R.id.button_lib_cancel);
        // Cancel drops the uncommitted overlay and keeps the texture already confirmed.
        assertColor(blend('m', GREY, T1), shown());
        assertEquals(1, screen.filterList.effectParams.textureIndex);
        assertEquals(0, screen.filterList.effectParams.overlayIndex);

        click(R.id.button_filter_reset);
        assertColor(GREY, shown());
        assertEquals(0, screen.filterList.effectParams.textureIndex);
        // Reset returns both indices to 0 and shows the plain photo.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.full_fragment_apply_filter_header).getVisibility());
    }

    @Test
    public void blendModeFollowsTheIndex() {
        FilterFragment list = screen.filterList;
        int[] textures = {0, T1, T2, T3};
        char[] textureModes = {'-', 'm', 'o', 's'};
        for (int i = 0; i < 4; i++) {
            Bitmap b = solid(10, 10);
            // Index 0 leaves the grey untouched. Indexes 1, 2 and 3 apply multiply, overlay and
            // screen.
            list.applyTexture(b, i, false);
            assertColor(i == 0 ? GREY : blend(textureModes[i], GREY, textures[i]), b.getPixel(5, 5));
        }
        // Set before loading overlays because, as the next test shows, an overlay's size depends
        // on the source photo.
        list.setSourceBitmap(photo);
        int[] overlays = {0, O1, O2, O3};
        char[] overlayModes = {'-', 's', 'n', 's'};
        for (int i = 1; i < 4; i++) {
            Bitmap b = solid(10, 10);
            list.blendOverlay(list.loadOverlayBitmap(i), b, FilterFragment.toBlendMode(i));
            assertColor(blend(overlayModes[i], GREY, overlays[i]), b.getPixel(5, 5));
        }
    }

    @Test
    public void overlayTurnsToThePhotosOrientation() {
        FilterFragment list = screen.filterList;
        int[][] photos = {{60, 100}, {100, 60}, {80, 80}};
        int[][] overlays = {{64, 128}, {128, 64}, {128, 64}};
        for (int i = 0; i < 3; i++) {
            // A portrait photo gets a 64x128 overlay, and a landscape one gets 128x64. The square
            // 80x80 photo also gets 128x64.
            list.setSourceBitmap(solid(photos[i][0], photos[i][1]));
            Bitmap overlay = list.loadOverlayBitmap(1);
            assertEquals(overlays[i][0], overlay.getWidth());
            assertEquals(overlays[i][1], overlay.getHeight());
        }
        // Only indexes 1 to 3 load an overlay. Both 0 and 4 give null.
        assertNull(list.loadOverlayBitmap(0));
        assertNull(list.loadOverlayBitmap(4));
    }

    @Test
    public void onlyOneRenderRunsAtATime() throws Exception {
        FilterFragment list = screen.filterList;
        list.setSourceBitmap(photo);
        list.startRender();
        FilterFragment.RenderTask first = list.renderTask;
        list.startRender();
        // While the first render runs, a second start leaves the same task in place. Once it has
        // finished, a new one replaces it.
        assertSame(first, list.renderTask);
        awaitRender();
        list.startRender();
        assertNotSame(first, list.renderTask);
        awaitRender();
    }
}
