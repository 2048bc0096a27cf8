package com.fennolor.art.studio.text;

import android.graphics.Matrix;

import java.io.Serializable;

/**
 * The placement of a sticker on the photo: its screen matrix, and the photo's matrix recorded when
 * a touch on it last ended, so that it can follow the photo when the photo moves.
 */
public class DecorateData implements Serializable {
    StickerMatrix matrix = new StickerMatrix();
    StickerMatrix restoreMatrix;
    StickerMatrix transform;

    public StickerMatrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = new StickerMatrix(matrix);
    }

    /** Records the photo's matrix together with the sticker's matrix at this moment. */
    public void setTransform(Matrix photoMatrix) {
        transform = new StickerMatrix(photoMatrix);
        restoreMatrix = new StickerMatrix(matrix);
    }

    /** The sticker's matrix when the photo's matrix was last recorded; null before that. */
    public StickerMatrix getRestoreMatrix() {
        return restoreMatrix;
    }

    /** The sticker's matrix relative to the photo: the restore matrix with the photo's undone. */
    public Matrix getBaseMatrix() {
        Matrix base = new Matrix(restoreMatrix);
        Matrix inverse = new Matrix();
        transform.invert(inverse);
        base.postConcat(inverse);
        return base;
    }
}
