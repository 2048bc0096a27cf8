package com.fennolor.art.studio.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of the collection: a saved image with its media store id, orientation and path, or a
 * folder's cover carrying the folder's name and image count. Parcelable, so that a list of them
 * travels in a fragment's arguments.
 */
public class ImageItem implements Parcelable {
    private String name;
    private int count;
    private boolean isCover;
    private long id;
    private int orientation;
    private String path;

    public ImageItem(Context context, String name, int count, boolean isCover, long id, int orientation) {
        this(context, name, count, isCover, id, orientation, null);
    }

    public ImageItem(Context context, String name, int count, boolean isCover, long id, int orientation, String path) {
        this.name = name;
        this.count = count;
        this.isCover = isCover;
        this.id = id;
        this.orientation = orientation;
        this.path = path;
    }

    private ImageItem(Parcel in) {
        name = in.readString();
        count = in.readInt();
        isCover = in.readInt() != 0;
        id = in.readLong();
        orientation = in.readInt();
        path = in.readString();
    }

    public String getPath() {
        return path;
    }

    /** The rotation in degrees that turns the image upright, as the media store gives it. */
    public int getOrientation() {
        return orientation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeInt(isCover ? 1 : 0);
        dest.writeLong(id);
        dest.writeInt(orientation);
        dest.writeString(path);
    }

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
