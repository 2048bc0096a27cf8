/*
 * Fills a RecyclerView with the items of one sticker group. Each bind sets the image and a fresh
 * click handler, and setItems can swap the whole list.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.model.StickerListener;

import java.util.List;

import cas.chinese.tattoo.photo.editor.R;

/**
 * The sticker grid of one group: each cell shows a bundled drawable (type 0) or an image file, and
 * a tap hands its sticker to the listener.
 */
public class StickerGalleryAdapter extends RecyclerView.Adapter<StickerGalleryAdapter.ViewHolder> {
    private List<StickerItem> items;
    private final Context context;
    private StickerListener listener;

    public StickerGalleryAdapter(List<StickerItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    /**
     * Only replaces the list; the caller must call notifyDataSetChanged for the grid to show it.
     */
    public void setItems(List<StickerItem> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sticker_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final StickerItem item = items.get(position);
        // Type 0 items use their drawable resource id. Every other type is decoded from item.path
        // on the main thread during binding.
        if (item.getType() == 0) {
            holder.image.setImageResource(item.resId);
        } else {
            holder.image.setImageBitmap(BitmapFactory.decodeFile(item.path));
        }
        // A new listener is attached on each bind and captures the item and the bind-time
        // position, so a reused holder reports its current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStickerSelected(item, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so binding avoids findViewById.
         */
        final ImageView image;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.imv_sticker_gallery_item);
        }
    }
}
