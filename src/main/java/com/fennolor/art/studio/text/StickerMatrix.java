/*
 * Makes Matrix serializable, which it is not by itself. The matrix is written as its nine values
 * and read back by setting them on the new object.
 */
package com.fennolor.art.studio.text;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Matrix that can be saved with the sticker data it belongs to.
 */
public class StickerMatrix extends Matrix implements Serializable {

    public StickerMatrix() {
    }

    public StickerMatrix(Matrix src) {
        super(src);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        float[] values = new float[9];
        getValues(values);
        out.writeObject(values);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The array read back must hold at least nine values, as getValues wrote them.
        setValues((float[]) in.readObject());
    }
}
