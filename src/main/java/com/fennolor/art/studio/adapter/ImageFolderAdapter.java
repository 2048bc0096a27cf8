/*
 * Backs a RecyclerView grid of image files. Each cell is bound by decoding its ImageItem at half
 * the screen width through the static decode, which the pager adapter also uses. Clicks on a cell
 * go through the ViewHolder to the optional ItemClickListener with the cell's current adapter
 * position.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.art.studio.model.ImageItem;
import com.fennolor.art.studio.util.image.ImageLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import cas.chinese.tattoo.photo.editor.R;

/**
 * The collection's grid: one thumbnail per image file; a tap reports the cell's position.
 */
public class ImageFolderAdapter extends RecyclerView.Adapter<ImageFolderAdapter.ViewHolder> {
    private final Context context;
    private final List<ImageItem> items;
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public ImageFolderAdapter(Context context, List<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The decode target is half the screen width in pixels, e.g. 540 on a screen 1080 pixels
        // wide.
        int size = context.getResources().getDisplayMetrics().widthPixels / 2;
        ((ImageView) holder.itemView).setImageBitmap(decode(items.get(position), size));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Decodes the item's image file, scaled down by powers of two while both sides stay at least size, and turned by its orientation. */
    static Bitmap decode(ImageItem item, int size) {
        String path = item.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        decode(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still leaves both sides at least size. A
        // 4000x3000 photo with size 540 goes from 1 to 2 (2000x1500) to 4 (1000x750) and stops
        // there, since 4000/8 = 500 is below 540.
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        Matrix matrix = new Matrix();
        // The item's orientation, in degrees, becomes a rotation that ImageLoader.transform
        // applies to the decoded bitmap.
        matrix.postRotate(item.getOrientation());
        return ImageLoader.transform(decode(path, options), matrix);
    }

    /**
     * Opens the file itself and closes the stream after decoding; a missing or unreadable file
     * yields null.
     */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
