/*
 * Robolectric tests for the crop view and its fragment, all on a 400x300 bitmap. Touches go
 * straight to onTouchEvent as single-step drags, and the crop rectangle is read back in bitmap
 * pixels. The tests check that ratio modes keep their aspect while corners or edges are dragged.
 * They also check that the rectangle is clamped inside the bitmap, and that positions come out in
 * bitmap pixels when the view is drawn at half scale.
 */
package com.fennolor.art.studio.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import cas.chinese.tattoo.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropViewTest {

    private final Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

    /**
     * Returns the rectangle as left, top, right, bottom, the order used in every expected array.
     */
    private static int[] rect(CropView view) {
        return new int[]{view.getLeftPos(), view.getTopPos(), view.getRightPos(), view.getBottomPos()};
    }

    /** Drags in view coordinates from (x0, y0) to (x1, y1). */
    private static void drag(CropView view, float x0, float y0, float x1, float y1) {
        // All three events share one timestamp and there is only one move, so the view sees a jump
        // straight to the end point.
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void fragmentReportsTheChosenRatioInBitmapPixels() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CropFragment fragment = new CropFragment();
        final int[] result = new int[4];
        fragment.setBitmap(bitmap);
        fragment.setCallback(new CropFragment.CropCallback() {
            public void onCrop(int left, int top, int right, int bottom) {
                result[0] = left; result[1] = top; result[2] = right; result[3] = bottom;
            }

            public void onCancel() {
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.getView().findViewById(R.id.button2).performClick();
        fragment.getView().findViewById(R.id.button_apply_action).performClick();

        // A 300x300 rectangle centred on the 400 px width leaves (400 - 300) / 2 = 50 px on each
        // side, giving 50..350 across and 0..300 down.
        assertArrayEquals(new int[]{50, 0, 350, 300}, result);
    }

    @Test
    public void ratioModeKeepsItsRatioWhileDragged() {
        CropView view = new CropView(RuntimeEnvironment.getApplication(), null, 400, 300, bitmap, 1);
        view.setMode(9); // 16:9 -> 400 x 225, centred
        // At full width 400, a 16:9 height is 400 * 9 / 16 = 225; the vertical margin is (300 -
        // 225) / 2 = 37.5, which rounds to a top of 38 and a bottom of 38 + 225 = 263.
        assertArrayEquals(new int[]{0, 38, 400, 263}, rect(view));

        drag(view, 400, 263, 240, 200); // bottom-right corner inwards
        // The new width of 240 gives a height of 240 * 9 / 16 = 135. The top stays at 38, so the
        // bottom becomes 173.
        assertArrayEquals(new int[]{0, 38, 240, 173}, rect(view));

        drag(view, 120, 38, 120, 100); // top edge alone: width follows, centred
        int[] r = rect(view);
        // The 0.05 tolerance absorbs integer rounding of the sides.
        assertEquals(16f / 9, (float) (r[2] - r[0]) / (r[3] - r[1]), 0.05f);
        // The old width of 0..240 had its centre at 120, and resizing from the top edge keeps that
        // centre.
        assertEquals(120, (r[0] + r[2]) / 2);
    }

    @Test
    public void rectangleNeverLeavesTheBitmap() {
        CropView view = new CropView(RuntimeEnvironment.getApplication(), null, 400, 300, bitmap, 1);
        view.setMode(0);
        drag(view, 0, 0, -80, -90); // top-left corner outwards
        // The outward drag is clamped, so the rectangle stays the full bitmap.
        assertArrayEquals(new int[]{0, 0, 400, 300}, rect(view));

        drag(view, 400, 300, 200, 150); // free corner drag
        drag(view, 100, 75, 900, 900); // move far past the corner
        // The first drag leaves the rectangle at 0,0,200,150. Dragging from its centre (100, 75)
        // far down and right moves it until it meets the bitmap corner, and its size is kept:
        // 200..400 by 150..300.
        assertArrayEquals(new int[]{200, 150, 400, 300}, rect(view));

        view.setMode(1);
        drag(view, 350, 150, 900, 150); // right edge past the bitmap
        // Mode 1 yields the same centred 300x300 rectangle as the fragment test, and pushing the
        // right edge past 400 leaves it unchanged.
        assertArrayEquals(new int[]{50, 0, 350, 300}, rect(view));
    }

    @Test
    public void positionsAreInBitmapPixelsWhateverTheDisplayScale() {
        CropView view = new CropView(RuntimeEnvironment.getApplication(), null, 200, 600, bitmap, 1); // scale 0.5
        view.measure(0, 0);
        assertEquals(200, view.getMeasuredWidth());
        view.setMode(0);
        drag(view, 200, 150, 100, 100); // bottom-right corner in view pixels
        // With a scale of 0.5, view point (200, 150) is the bitmap corner (400, 300), and view
        // point (100, 100) maps to bitmap pixel (200, 200).
        assertArrayEquals(new int[]{0, 0, 200, 200}, rect(view));
    }
}
