/*
 * Supplies ViewPager pages for a list of ImageItems. instantiateItem inflates a page, decodes its
 * image at full screen width with ImageFolderAdapter.decode, and wires share and delete to the
 * optional ImageItemListener. destroyItem removes the view, and the page view itself serves as the
 * key object.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.art.studio.model.ImageItem;

import java.util.ArrayList;

import cas.chinese.tattoo.photo.editor.R;

/**
 * The full-screen pager: one page per image file, each with a share and a delete button that
 * report the page's position. Pages are rebuilt on every data change, so that positions stay
 * right after an item is removed.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<ImageItem> items;
    private ImageItemListener listener;

    public interface ImageItemListener {
        void onShareRequested(View view, int position);

        void onDeleteRequested(View view, int position);
    }

    public ImagePagerAdapter(Context context, ArrayList<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(ImageItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_image_pager, container, false);
        // Unlike the grid's half width, pages target the whole screen width.
        int size = context.getResources().getDisplayMetrics().widthPixels;
        ((ImageView) page.findViewById(R.id.imv_pager_item)).setImageBitmap(ImageFolderAdapter.decode(items.get(position), size));
        // The position is captured when the page is built, so it is correct only until the list
        // changes.
        page.findViewById(R.id.imb_pager_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are dropped.
                if (listener != null) {
                    listener.onShareRequested(v, position);
                }
            }
        });
        page.findViewById(R.id.imb_pager_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteRequested(v, position);
                }
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key returned by instantiateItem is the page view, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
        // re-instantiate all pages, which refreshes the captured positions.
        return POSITION_NONE;
    }
}
