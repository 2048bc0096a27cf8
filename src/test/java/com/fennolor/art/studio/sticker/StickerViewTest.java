/*
 * Tests sticker views inside a 300x300 FrameLayout, using native graphics so that drawing into a
 * Bitmap gives real pixels. Each sticker is a 96 px red image, and its transform is held in the
 * matrix of its StickerData. The tests drive onTouchEvent directly, then read pixels or map
 * content points through that matrix. Every sticker gets a selection listener built from the
 * shared container, and that shared listener is how selecting one sticker deselects the others.
 */
package com.fennolor.art.studio.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerViewTest {
    /**
     * A new container is built for each test instance, so stickers never carry over between tests.
     */
    private final FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());

    /** Adds a 96 px red sticker as the editor does, and lays the 300 px container out. */
    private StickerView addSticker() {
        Bitmap image = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        Bitmap icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        StickerView view = new StickerView(container.getContext(), image, null, icon, icon, 0, null);
        // Building the listener from the container links this sticker's selection to its siblings.
        view.setTextAndStickerSelectedListner(StickerMenu.createListener(container));
        container.addView(view);
        // An exact 300x300 measure and layout puts the centre of a centred sticker at (150, 150).
        container.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 300, 300);
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    private static float[] map(StickerView view, float x, float y) {
        float[] point = {x, y};
        view.getStickerData().getMatrix().mapPoints(point);
        return point;
    }

    @Test
    public void stickerIsDrawnInTheMiddleAndWhereItIsMoved() {
        StickerView view = addSticker();
        Bitmap screen = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(screen));
        assertEquals(Color.RED, screen.getPixel(150, 150));
        // A centred 96 px image spans 102..198, so x = 90 lies outside it and stays transparent.
        assertEquals(0, screen.getPixel(90, 150));

        drag(view, 150, 150, 210, 150);
        screen.eraseColor(0);
        container.draw(new Canvas(screen));
        assertEquals(0, screen.getPixel(140, 150));
        // After the 60 px move the image spans 162..258, so 140 is now empty and 250 is red.
        assertEquals(Color.RED, screen.getPixel(250, 150));
    }

    @Test
    public void stickerMovesScalesRotatesAndIsRemovedByItsHandles() {
        StickerView a = addSticker();
        StickerView b = addSticker();
        StickerData data = a.getStickerData();
        drag(a, 150, 150, 170, 150);
        // The content centre in sticker coordinates is (posX + 48, posY + 48); after the 20 px
        // drag it maps to screen point (170, 150).
        float[] centre = map(a, data.posX + 48, data.posY + 48);
        assertEquals(170, centre[0], 0.01);
        assertEquals(150, centre[1], 0.01);

        // Selecting one sticker deselects the other.
        drag(b, 150, 150, 150, 150);
        assertTrue(b.isStickerSelected());
        assertFalse(a.isStickerSelected());
        // A zero-length drag at a's new centre acts as a tap that selects a again.
        drag(a, 170, 150, 170, 150);
        assertFalse(b.isStickerSelected());

        // The scale handle at the bottom-right corner (218, 198): twice as far from the centre,
        // then a quarter turn around it.
        touch(a, MotionEvent.ACTION_DOWN, 218, 198);
        // The corner (218, 198) is 48 px from the centre (170, 150) on each axis. Moving to (266,
        // 246) doubles that offset to 96, which means a scale of 2.
        touch(a, MotionEvent.ACTION_MOVE, 266, 246);
        // The offset turns from (+96, +96) to (-96, +96): a quarter turn at the same distance, so
        // the scale stays 2.
        touch(a, MotionEvent.ACTION_MOVE, 74, 246);
        touch(a, MotionEvent.ACTION_UP, 74, 246);
        float[] side = {1, 0};
        data.getMatrix().mapVectors(side);
        assertEquals(0, side[0], 0.01);
        // The x unit vector maps to (0, 2), which is a 90 degree rotation combined with a scale of
        // 2.
        assertEquals(2, side[1], 0.01);

        // The remove handle sits on the content's top-left corner.
        float[] corner = map(a, data.posX, data.posY);
        touch(a, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        // Touching the handle detaches a from the container and leaves b as its only child.
        assertNull(a.getParent());
        assertEquals(1, container.getChildCount());
    }
}
