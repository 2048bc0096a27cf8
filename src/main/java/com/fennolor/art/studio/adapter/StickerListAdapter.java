/*
 * Drives a RecyclerView of sticker packs whose row layout is chosen by the caller.
 * onBindViewHolder fills the shared views and then hands the row to the ItemBindListener.
 * ItemViewHolder routes clicks on the row, the action button and the delete button by comparing
 * the clicked view. Delete changes the list in place, and selection is tracked by position in
 * selectedPosition.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.download.DownloadClient;
import com.fennolor.art.studio.model.StickerItem;

import java.util.List;

/**
 * The rows of a shop tab: the pack's thumbnail over its colour, its name, its action button (GET,
 * USE, ... set by the ItemBindListener) and, when deletable, a delete button. A tap on the row or
 * the action button goes to the OnItemClickListener; delete takes the row out and goes to the
 * OnItemDownloadListener.
 */
public class StickerListAdapter extends RecyclerView.Adapter<StickerListAdapter.ItemViewHolder> {
    private List<StickerItem> items;
    private final Context context;
    private final int itemLayoutRes;
    private boolean deletable;
    private boolean selectable;
    /**
     * -1 means no row is marked; it is used only when selectable is set.
     */
    private int selectedPosition = -1;
    private OnItemDownloadListener downloadListener;
    private OnItemClickListener clickListener;
    private ItemBindListener bindListener;

    public interface OnItemDownloadListener {
        void onItemDownload(StickerItem item, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(StickerItem item, int position);
    }

    public interface ItemBindListener {
        void onBind(StickerItem item, ItemViewHolder holder);
    }

    /**
     * itemLayoutRes must contain the four view ids that ItemViewHolder looks up.
     */
    public StickerListAdapter(List<StickerItem> items, Context context, int itemLayoutRes) {
        this.items = items;
        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
    }

    public void setItems(List<StickerItem> items) {
        this.items = items;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    /** When selectable, the last tapped row stays marked. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setOnItemDownloadListener(OnItemDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setItemBindListener(ItemBindListener listener) {
        this.bindListener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(itemLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        StickerItem item = items.get(position);
        holder.name.setText(item.getName());
        // Color.parseColor accepts strings such as "#FF8800"; rows without a colour keep the
        // layout's background.
        if (item.getColor() != null) {
            holder.color.setBackgroundColor(Color.parseColor(item.getColor()));
        }
        // The thumbnail is shown in the same ImageView whose background holds the colour.
        DownloadClient.showImage(holder.color, item.getUrl());
        holder.deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
        // Recomputed on each bind, so recycled holders never keep a stale highlight.
        holder.itemView.setSelected(selectable && position == selectedPosition);
        // Called last, so the listener can overwrite anything set above, e.g. the action button's
        // text.
        if (bindListener != null) {
            bindListener.onBind(item, holder);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView color;
        final TextView name;
        final TextView actionButton;
        final View deleteButton;

        ItemViewHolder(View view) {
            super(view);
            color = (ImageView) view.findViewById(R.id.view_item_sticker_shop_color);
            name = (TextView) view.findViewById(R.id.txt_item_sticker_shop_name);
            actionButton = (TextView) view.findViewById(R.id.txt_item_sticker_shop_action);
            deleteButton = view.findViewById(R.id.imb_item_sticker_shop_delete);
            view.setOnClickListener(this);
            actionButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        public TextView getActionButton() {
            return actionButton;
        }

        @Override
        public void onClick(View view) {
            // The adapter position is read at click time, and NO_POSITION during pending layout
            // changes drops the click.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            StickerItem item = items.get(position);
            // The row leaves the shared list before the listener runs, and no notify is sent here.
            // The listener therefore receives the removed item with its old position and is left
            // to update the view.
            if (view == deleteButton) {
                items.remove(position);
                if (downloadListener != null) {
                    downloadListener.onItemDownload(item, position);
                }
            } else {
                if (selectable) {
                    selectedPosition = position;
                    // Rebinds every row, so the previous mark is cleared and the new one is set.
                    notifyDataSetChanged();
                }
                if (clickListener != null) {
                    clickListener.onItemClick(item, position);
                }
            }
        }
    }
}
