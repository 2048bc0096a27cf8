/*
 * Builds ViewPager pages for the pack preview from a list of StickerItems, with isFrame choosing
 * the frame or the sticker title string. Each page's action and close buttons report to the
 * optional ThumbnailClickListener, and the page view is its own key object. getItemPosition keeps
 * the PagerAdapter default, so notifyDataSetChanged does not rebuild existing pages, and their
 * GET/USE label stays as set when they were built.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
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
 * The pages of the shop's preview, one per pack: its thumbnail over its colour, its name, GET or
 * USE by status, and a close button. Each page is tagged "preview" + position.
 */
public class ThumbnailAdapter extends PagerAdapter {
    private final Context context;
    private final List<StickerItem> items;
    private final boolean isFrame;
    private ThumbnailClickListener listener;

    public interface ThumbnailClickListener {
        void onCloseClicked(View view);

        void onItemClicked(View view, StickerItem item, int position);
    }

    public ThumbnailAdapter(Context context, List<StickerItem> items, boolean isFrame) {
        this.context = context;
        this.items = items;
        this.isFrame = isFrame;
    }

    public void setListener(ThumbnailClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final StickerItem item = items.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.item_preview_thumbnail, container, false);
        // Gives each page a tag such as "preview3", so it can be found later with findViewWithTag.
        page.setTag("preview" + position);
        // A null colour leaves the layout's background; otherwise the value is parsed as a colour
        // string.
        if (item.getColor() != null) {
            page.findViewById(R.id.view_preview_color).setBackgroundColor(Color.parseColor(item.getColor()));
        }
        // The thumbnail is loaded into the same view that carries the colour.
        DownloadClient.showImage((ImageView) page.findViewById(R.id.view_preview_color), item.getUrl());
        ((TextView) page.findViewById(R.id.txt_preview_name)).setText(context.getString(isFrame ? R.string.preview_frame_title : R.string.preview_sticker_title, item.getName()));
        TextView download = (TextView) page.findViewById(R.id.txt_preview_download);
        // Status 2 marks a downloaded pack; every other status offers GET.
        download.setText(item.getStatus() == 2 ? "USE" : "GET");
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Passes the item and the page position captured at build time.
                    listener.onItemClicked(view, item, position);
                }
            }
        });
        page.findViewById(R.id.imb_preview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCloseClicked(view);
                }
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are removed by the view that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
