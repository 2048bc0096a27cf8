package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.fennolor.art.studio.text.DecorateData;
import com.fennolor.art.studio.text.DecorateView;

/**
 * An image sticker on the photo: it draws its bitmap at (posX, posY) through its data's matrix,
 * placed first in the middle of the view.
 */
public class StickerView extends DecorateView {
    public Bitmap image;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final StickerData data;

    /**
     * data is the placement to show the sticker with, or null for a new one; resId and path name
     * the image's source and are not needed by the view.
     */
    public StickerView(Context context, Bitmap image, StickerData data, Bitmap removeIcon, Bitmap scaleIcon, int resId, String path) {
        super(context, removeIcon, scaleIcon);
        this.image = image;
        this.data = data != null ? data : new StickerData();
    }

    public StickerData getStickerData() {
        return data;
    }

    @Override
    public DecorateData getData() {
        return data;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw == 0 && oldh == 0 && data.posX == 0 && data.posY == 0) {
            data.posX = (w - image.getWidth()) / 2f;
            data.posY = (h - image.getHeight()) / 2f;
        }
    }

    @Override
    protected RectF getContentBounds() {
        return new RectF(data.posX, data.posY, data.posX + image.getWidth(), data.posY + image.getHeight());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(image, data.posX, data.posY, paint);
    }
}
