/*
 * Fills a sticker grid from one of two sources named in the arguments: the image files in the
 * directory given by "path", or the integer ids in "sticker_list" when no path is given. The
 * binding and adapter are built once per fragment instance, so later onCreateView calls return the
 * same root. When the host implements StickerListener it receives selections, including the
 * "click_item" position, which is selected as soon as the list is loaded.
 */
package com.fennolor.art.studio.collection;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.adapter.StickerGalleryAdapter;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.model.StickerListener;
import com.fennolor.art.studio.sticker.StickerFramePagerBinding;
import com.fennolor.art.studio.util.FileUtils;
import com.fennolor.art.studio.util.StickerRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerGalleryFragment extends Fragment {

    private StickerGalleryAdapter adapter;
    /**
     * loadFromDirectory and loadStickerIds replace this list rather than clear it, so the adapter
     * keeps the list it was built with until refresh passes the new one.
     */
    private List<StickerItem> items;
    private StickerListener listener;
    private StickerFramePagerBinding binding;
    private int stickerId = -1;

    /**
     * Returns the colour of the first repository sticker whose name equals title. Returns null
     * when the repository data or its sticker list is missing, or when no name matches.
     */
    public String findColor(String title) {
        if (!(StickerRepository.data == null || StickerRepository.data.getStickers() == null)) {
            for (StickerItem stickerItem : StickerRepository.data.getStickers()) {
                if (stickerItem.getName().equals(title)) {
                    return stickerItem.getColor();
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds items from the image files directly inside path, sorted by pathname so the grid
     * order is stable. Each item gets the file's absolute path and title. A path that is not a
     * directory, or an empty directory, leaves items empty.
     */
    public void loadFromDirectory(String path, String title) {
        this.items = new ArrayList();
        File file = new File(path);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (!(listFiles == null || listFiles.length <= 0)) {
                Arrays.sort(listFiles);
                for (int i = 0; i < listFiles.length; i++) {
                    if (FileUtils.isImageFile(listFiles[i].getName())) {
                        this.items.add(new StickerItem(listFiles[i].getAbsolutePath(), title, ""));
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement StickerListener leaves listener null, and selections are
        // then dropped silently.
        try {
            this.listener = (StickerListener) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Adds one item per id to the existing list, unlike loadStickerIds, which starts a new list.
     * items must already exist, and null adds nothing.
     */
    public void appendStickerIds(int[] ids) {
        if (ids != null) {
            for (int i : ids) {
                this.items.add(new StickerItem(i));
            }
        }
    }

    private int calculateSpanCount(Context context) {
        // Counts how many item widths fit across the screen, truncated. For example, a 1080 px
        // screen with a 250 px item size gives 4.32, so 4 columns.
        return (int) (((float) context.getResources().getDisplayMetrics().widthPixels) / getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Set to -1 when there are no arguments or no "id" key.
        this.stickerId = getArguments() != null ? getArguments().getInt("id", -1) : -1;
        // The list is loaded and the adapter made only on the first call; later calls return the
        // kept root.
        if (this.binding == null) {
            this.binding = (StickerFramePagerBinding) DataBindingUtil.inflate(layoutInflater, R.layout.fragment_sticker_frame_pager, viewGroup, false);
            this.items = new ArrayList();
            if (getArguments() != null) {
                String path = getArguments().getString("path", null);
                // An empty or missing path falls back to the id array.
                if (path == null || path.equals("")) {
                    loadStickerIds(getArguments().getIntArray("sticker_list"));
                } else {
                    String title = getArguments().getString("title");
                    loadFromDirectory(path, title);
                    String color = findColor(title);
                    // Only a non-empty value starting with '#', such as "#FF8800", reaches
                    // Color.parseColor. Any other value leaves the layout's background unchanged.
                    if (!(color == null || color.equals("") || !color.startsWith("#"))) {
                        this.binding.getRoot().setBackgroundColor(Color.parseColor(color));
                    }
                }
                // Runs before the adapter exists, so the listener hears of the preset item before
                // the grid is drawn. A value of -1, or any position outside the list, selects
                // nothing.
                selectItem(getArguments().getInt("click_item", -1));
            } else {
                // Without arguments the grid stays empty.
                appendStickerIds(new int[0]);
            }
            this.adapter = new StickerGalleryAdapter(this.items, getActivity());
            this.adapter.setListener(this.listener);
            this.binding.framePager.setHasFixedSize(true);
            this.binding.framePager.setLayoutManager(new GridLayoutManager(getActivity(), calculateSpanCount(getActivity())));
            this.binding.framePager.setAdapter(this.adapter);
        }
        return this.binding.getRoot();
    }

    public void loadStickerIds(int[] ids) {
        this.items = new ArrayList();
        if (ids != null) {
            for (int i : ids) {
                this.items.add(new StickerItem(i));
            }
        }
    }

    /**
     * Needs onCreateView to have run first, because adapter is created there. Call it after
     * loadFromDirectory or loadStickerIds so the adapter shows the new list.
     */
    public void refresh() {
        this.adapter.setItems(this.items);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Ignores positions outside 0 to size-1, and does nothing when no listener is attached.
     */
    public void selectItem(int i) {
        if (this.items != null && i < this.items.size() && i >= 0) {
            StickerItem stickerItem = this.items.get(i);
            if (this.listener != null) {
                this.listener.onStickerSelected(stickerItem, i);
            }
        }
    }
}
