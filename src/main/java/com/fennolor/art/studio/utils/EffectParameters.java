package com.fennolor.art.studio.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The effect choice on a photo: the texture and overlay indexes into EffectUtils' tables (0 means
 * none) and the id of the filter they belong to. Parcelable so it travels in bundles.
 */
public class EffectParameters implements Parcelable {

    public int textureIndex;
    public int overlayIndex;
    public int filterId;

    public EffectParameters() {
    }

    protected EffectParameters(Parcel in) {
        textureIndex = in.readInt();
        overlayIndex = in.readInt();
        filterId = in.readInt();
    }

    public void set(EffectParameters other) {
        textureIndex = other.textureIndex;
        overlayIndex = other.overlayIndex;
        filterId = other.filterId;
    }

    public boolean isDifferent(EffectParameters other) {
        return textureIndex != other.textureIndex || overlayIndex != other.overlayIndex || filterId != other.filterId;
    }

    /** Clears the texture and the overlay. */
    public void reset() {
        textureIndex = 0;
        overlayIndex = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textureIndex);
        dest.writeInt(overlayIndex);
        dest.writeInt(filterId);
    }

    public static final Creator<EffectParameters> CREATOR = new Creator<EffectParameters>() {
        @Override
        public EffectParameters createFromParcel(Parcel in) {
            return new EffectParameters(in);
        }

        @Override
        public EffectParameters[] newArray(int size) {
            return new EffectParameters[size];
        }
    };
}
