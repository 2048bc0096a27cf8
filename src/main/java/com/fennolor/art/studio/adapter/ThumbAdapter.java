package com.fennolor.art.studio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A horizontal strip of square thumbnails, one of which is selected. The selected one sits on
 * the selected colour, the others on the unselected colour. A click selects the thumbnail, tells
 * the SelectionListener and then the ClickListener.
 */
public class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.ThumbHolder> {

    public interface ClickListener {
        void onItemClicked(int position);
    }

    public interface SelectionListener {
        void onItemSelected(int position);
    }

    /** Thumbnails up to this index are free; the others need EffectUtils.unlocked. */
    public int freeCount;

    private final int[] thumbIds;
    private final ClickListener clickListener;
    private SelectionListener selectionListener;
    private final int selectedColorRes;
    private final int unselectedColorRes;
    private final int itemSize;
    private int selectedIndex;

    /** Each thumbnail is thumbSize pixels, or a fifth of the screen width when that is smaller. */
    public ThumbAdapter(int[] thumbIds, ClickListener clickListener, int selectedColorRes, int unselectedColorRes,
                        int thumbSize, int screenWidth) {
        this.thumbIds = thumbIds;
        this.clickListener = clickListener;
        this.selectedColorRes = selectedColorRes;
        this.unselectedColorRes = unselectedColorRes;
        this.itemSize = Math.min(thumbSize, screenWidth / 5);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        notifyItemChanged(old);
        notifyItemChanged(index);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(itemSize, itemSize));
        int padding = itemSize / 12;
        view.setPadding(padding, padding, padding, padding);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        view.setImageResource(thumbIds[position]);
        view.setBackgroundResource(position == selectedIndex ? selectedColorRes : unselectedColorRes);
    }

    @Override
    public int getItemCount() {
        return thumbIds.length;
    }

    class ThumbHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ThumbHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            setSelectedIndex(position);
            if (selectionListener != null) {
                selectionListener.onItemSelected(position);
            }
            clickListener.onItemClicked(position);
        }
    }
}
