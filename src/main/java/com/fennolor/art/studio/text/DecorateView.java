/*
 * Turns touches into changes to the sticker's matrix, which lives in its data and is read by both
 * drawing and hit tests. corners maps the content bounds through that matrix to place the handles.
 * contains maps a touch back through the inverse. The view keeps a gesture only when it starts on
 * the content or a handle, and on lift the touch-up listener receives the data.
 */
package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A sticker on the photo. It draws its content through its data's matrix; while selected it shows
 * the remove handle at the content's top-left corner and the scale handle at its bottom-right.
 * Dragging the content moves it, dragging the scale handle scales and rotates it about its centre,
 * tapping the remove handle removes it. Touches outside it go to the views below.
 */
public abstract class DecorateView extends View {

    public interface TouchUpListener {
        void onTouchUp(DecorateData data);
    }

    public interface SelectListener {
        void onSelected(DecorateView view);
    }

    protected final Bitmap removeIcon;
    protected final Bitmap scaleIcon;
    private TouchUpListener touchUpListener;
    private SelectListener selectListener;
    private boolean selected;
    private boolean scaling;
    private boolean tapped;
    private float lastX, lastY;

    protected DecorateView(Context context, Bitmap removeIcon, Bitmap scaleIcon) {
        super(context);
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
    }

    public abstract DecorateData getData();

    /** The content's rectangle before the matrix. */
    protected abstract RectF getContentBounds();

    protected abstract void drawContent(Canvas canvas);

    /** Called on a tap (a touch that neither moved nor scaled) on an already selected sticker. */
    protected void onTap() {
    }

    public void setMatrix(StickerMatrix matrix) {
        getData().setMatrix(matrix);
        invalidate();
    }

    public void setOnDecorateViewTouchUp(TouchUpListener listener) {
        touchUpListener = listener;
    }

    public void setTextAndStickerSelectedListner(SelectListener listener) {
        selectListener = listener;
    }

    public boolean isStickerSelected() {
        return selected;
    }

    public void setStickerSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    /** The content's four corners on screen: left-top, right-top, right-bottom, left-bottom. */
    float[] corners() {
        RectF r = getContentBounds();
        float[] points = {r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
        getData().getMatrix().mapPoints(points);
        return points;
    }

    private boolean near(float x, float y, float px, float py, Bitmap icon) {
        // Without an icon, a touch counts within 24 dp of the corner on each axis. With an icon,
        // it counts within half the icon's larger side; for example, a 48 px icon gives a 48 by 48
        // px square around the corner.
        float reach = icon == null ? 24 * getResources().getDisplayMetrics().density : Math.max(icon.getWidth(), icon.getHeight()) / 2f;
        return Math.abs(x - px) <= reach && Math.abs(y - py) <= reach;
    }

    private boolean contains(float x, float y) {
        // The inverse takes the screen point back to content coordinates, so the unrotated bounds
        // rectangle can be tested directly.
        Matrix inverse = new Matrix();
        getData().getMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return getContentBounds().contains(point[0], point[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the content goes through the matrix. The handles are drawn after restore at the
        // mapped corners, so they keep their size and stay upright however the sticker is scaled
        // or turned.
        canvas.save();
        canvas.concat(getData().getMatrix());
        drawContent(canvas);
        canvas.restore();
        if (selected) {
            float[] c = corners();
            if (removeIcon != null)
                canvas.drawBitmap(removeIcon, c[0] - removeIcon.getWidth() / 2f, c[1] - removeIcon.getHeight() / 2f, null);
            if (scaleIcon != null)
                canvas.drawBitmap(scaleIcon, c[4] - scaleIcon.getWidth() / 2f, c[5] - scaleIcon.getHeight() / 2f, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        Matrix matrix = getData().getMatrix();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] c = corners();
                // Remove is checked before scale and content, so a touch on the remove handle
                // removes the sticker even where the handle overlaps the content.
                if (selected && near(x, y, c[0], c[1], removeIcon)) {
                    ((ViewGroup) getParent()).removeView(this);
                    return true;
                }
                scaling = selected && near(x, y, c[4], c[5], scaleIcon);
                // Returning false on a down outside the sticker refuses the whole gesture, so the
                // parent can offer it to the views below.
                if (!scaling && !contains(x, y))
                    return false;
                // A tap only counts when the sticker was already selected before this down. The
                // first touch on an unselected sticker only selects it.
                tapped = selected;
                if (!selected) {
                    setStickerSelected(true);
                    if (selectListener != null)
                        selectListener.onSelected(this);
                }
                bringToFront();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (x == lastX && y == lastY)
                    break;
                tapped = false;
                if (scaling) {
                    RectF r = getContentBounds();
                    // The centre is mapped again on each move, so scaling and rotating pivot on
                    // the content's current on-screen centre.
                    float[] centre = {r.centerX(), r.centerY()};
                    matrix.mapPoints(centre);
                    float before = (float) Math.hypot(lastX - centre[0], lastY - centre[1]);
                    float after = (float) Math.hypot(x - centre[0], y - centre[1]);
                    // The scale is the ratio of the finger's distances from the centre. Moving
                    // from 100 px to 150 px away multiplies the size by 1.5. A zero distance is
                    // skipped so there is no division by zero.
                    if (before > 0 && after > 0)
                        matrix.postScale(after / before, after / before, centre[0], centre[1]);
                    // The turn is the change in the finger's angle around the centre, so the
                    // handle follows the finger. Going from straight right of the centre to
                    // straight below it turns the sticker by 90 degrees.
                    double turn = Math.atan2(y - centre[1], x - centre[0]) - Math.atan2(lastY - centre[1], lastX - centre[0]);
                    matrix.postRotate((float) Math.toDegrees(turn), centre[0], centre[1]);
                } else {
                    matrix.postTranslate(x - lastX, y - lastY);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (touchUpListener != null)
                    touchUpListener.onTouchUp(getData());
                if (tapped)
                    onTap();
                break;
        }
        // Every event, including the down, updates the last position that the next move's deltas
        // are measured from.
        lastX = x;
        lastY = y;
        return true;
    }

}
