/*
 * Holds the crop rectangle in bitmap pixels, so the get...Pos methods return pixel bounds
 * directly. Touch points are divided by scale on the way in, and onDraw multiplies by scale on the
 * way out. ACTION_DOWN picks a handle with handleAt, and each ACTION_MOVE either shifts the
 * rectangle or passes to resize. Any other action drops the handle.
 */
package com.fennolor.art.studio.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the bitmap fitted inside the given bounds with a crop rectangle on top. The rectangle is
 * kept in bitmap pixels; dragging a corner or an edge resizes it, dragging inside moves it. Mode 0
 * is free, modes 1 to 10 keep the aspect ratio of RATIOS[mode] (width, height).
 */
public class CropView extends View {

    /**
     * Row 0 only fills the slot for free mode: ratio() runs only when mode is above 0.
     */
    static final int[][] RATIOS = {{0, 0}, {1, 1}, {2, 1}, {1, 2}, {3, 2}, {2, 3}, {4, 3}, {3, 4}, {5, 4}, {16, 9}, {9, 16}};
    /**
     * Bit flags combined in dragged, where a corner is one horizontal and one vertical flag
     * (LEFT|TOP = 3). MOVE is never combined with an edge.
     */
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final Bitmap bitmap;
    private final float scale;
    private final RectF crop;
    private final float minSize;
    private final float touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode;
    private int dragged;
    private float lastX, lastY;

    public CropView(Context context, String imagePath, int displayWidth, int displayHeight, Bitmap bitmap, int unused) {
        super(context);
        this.bitmap = bitmap;
        // Fit scale: a 2000x1000 bitmap in 1000x1000 gives min(0.5, 1.0) = 0.5, so the view
        // measures 1000x500.
        scale = Math.min((float) displayWidth / bitmap.getWidth(), (float) displayHeight / bitmap.getHeight());
        crop = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // A reach of 24 dp converted to bitmap pixels: at density 2 and scale 0.5 it is 96 pixels.
        touchSlop = 24 * context.getResources().getDisplayMetrics().density / scale;
        // The smallest side a resize allows: twice the reach, but at most a quarter of the
        // bitmap's shorter side.
        minSize = Math.min(2 * touchSlop, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 4f);
    }

    /**
     * Mode 0 frees the rectangle; a ratio mode sets the largest rectangle of that ratio, centred.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode > 0) {
            float ratio = ratio();
            // Largest width that fits both ways: 1000x800 at 16:9 gives min(1000, 1422) = 1000 and
            // a height of 562.5, so top is 118.75.
            float width = Math.min(bitmap.getWidth(), bitmap.getHeight() * ratio);
            float height = width / ratio;
            crop.set((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                    (bitmap.getWidth() + width) / 2, (bitmap.getHeight() + height) / 2);
        }
        invalidate();
    }

    private float ratio() {
        return (float) RATIOS[mode][0] / RATIOS[mode][1];
    }

    public int getLeftPos() {
        return Math.round(crop.left);
    }

    public int getTopPos() {
        return Math.round(crop.top);
    }

    public int getRightPos() {
        return Math.round(crop.right);
    }

    public int getBottomPos() {
        return Math.round(crop.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // Dims the four bands outside the crop. Top and bottom span the full width, while left and
        // right span only the crop's height, so the bands never overlap.
        canvas.drawRect(0, 0, bitmap.getWidth(), crop.top, paint);
        canvas.drawRect(0, crop.bottom, bitmap.getWidth(), bitmap.getHeight(), paint);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, paint);
        canvas.drawRect(crop.right, crop.top, bitmap.getWidth(), crop.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // Divided by scale so the outline stays 2 screen pixels wide after canvas.scale.
        paint.setStrokeWidth(2 / scale);
        canvas.drawRect(crop, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = handleAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged == MOVE) {
                    float dx = Math.max(-crop.left, Math.min(x - lastX, bitmap.getWidth() - crop.right));
                    float dy = Math.max(-crop.top, Math.min(y - lastY, bitmap.getHeight() - crop.bottom));
                    crop.offset(dx, dy);
                } else if (dragged != 0) {
                    resize(x, y);
                }
                invalidate();
                break;
            default:
                dragged = 0;
        }
        // Stored on every action, so the first MOVE measures from the DOWN point.
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * The edges within touch reach of the point (two of them at a corner), MOVE inside, else 0.
     */
    private int handleAt(float x, float y) {
        boolean inY = y > crop.top - touchSlop && y < crop.bottom + touchSlop;
        boolean inX = x > crop.left - touchSlop && x < crop.right + touchSlop;
        int edges = 0;
        // Because of the else, a touch in reach of both sides of a narrow rectangle takes LEFT.
        if (inY && Math.abs(x - crop.left) < touchSlop) edges |= LEFT;
        else if (inY && Math.abs(x - crop.right) < touchSlop) edges |= RIGHT;
        if (inX && Math.abs(y - crop.top) < touchSlop) edges |= TOP;
        else if (inX && Math.abs(y - crop.bottom) < touchSlop) edges |= BOTTOM;
        // A touch outside the rectangle and out of reach returns 0, so the moves that follow
        // change nothing.
        if (edges == 0 && crop.contains(x, y)) edges = MOVE;
        return edges;
    }

    /**
     * Moves the dragged edges to the point, inside the bitmap and no smaller than minSize. In a
     * ratio mode the dragged side sets the size, the other side follows it, and an edge dragged
     * alone keeps the rectangle centred on the other axis.
     */
    private void resize(float x, float y) {
        float width = bitmap.getWidth(), height = bitmap.getHeight();
        if (mode == 0) {
            if ((dragged & LEFT) != 0) crop.left = Math.max(0, Math.min(x, crop.right - minSize));
            if ((dragged & RIGHT) != 0) crop.right = Math.min(width, Math.max(x, crop.left + minSize));
            if ((dragged & TOP) != 0) crop.top = Math.max(0, Math.min(y, crop.bottom - minSize));
            if ((dragged & BOTTOM) != 0) crop.bottom = Math.min(height, Math.max(y, crop.top + minSize));
            return;
        }
        float ratio = ratio();
        float cx = crop.centerX(), cy = crop.centerY();
        // Room for the width. A dragged left edge may reach 0, a right edge may reach the bitmap's
        // width, and a centred width gets twice the distance to the nearer side.
        float maxW = (dragged & LEFT) != 0 ? crop.right : (dragged & RIGHT) != 0 ? width - crop.left : 2 * Math.min(cx, width - cx);
        float maxH = (dragged & TOP) != 0 ? crop.bottom : (dragged & BOTTOM) != 0 ? height - crop.top : 2 * Math.min(cy, height - cy);
        float w;
        if ((dragged & LEFT) != 0) w = crop.right - x;
        else if ((dragged & RIGHT) != 0) w = x - crop.left;
        else if ((dragged & TOP) != 0) w = (crop.bottom - y) * ratio;
        else w = (y - crop.top) * ratio;
        // minSize is applied last, so it wins over the room. With ratio 2, maxW 600 and maxH 200,
        // the width is capped at 400 and the height follows at 200.
        w = Math.max(minSize, Math.min(w, Math.min(maxW, maxH * ratio)));
        float h = w / ratio;
        if ((dragged & LEFT) != 0) crop.left = crop.right - w;
        else if ((dragged & RIGHT) != 0) crop.right = crop.left + w;
        else crop.set(cx - w / 2, crop.top, cx + w / 2, crop.bottom);
        if ((dragged & TOP) != 0) crop.top = crop.bottom - h;
        else if ((dragged & BOTTOM) != 0) crop.bottom = crop.top + h;
        else crop.set(crop.left, cy - h / 2, crop.right, cy + h / 2);
    }
}
