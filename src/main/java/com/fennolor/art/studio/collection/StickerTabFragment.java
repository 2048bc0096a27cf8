/*
 * Shows one shop tab. It takes the frame or sticker list from StickerRepository, keeps the part
 * chosen by the "type" argument, and shows it in a vertical list whose action button text depends
 * on each item's status. Taps go to the host's StickerListener. On the Downloaded tab (type 1), an
 * item can be deleted: this removes its file, sets its status to 1 and tells the listener.
 * StickerShopFragment reads pageType and items, and calls reloadItems, refreshItem and
 * refreshAdapter as tabs are selected or changed.
 */
package com.fennolor.art.studio.collection;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.adapter.StickerListAdapter;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.model.StickerListener;
import com.fennolor.art.studio.sticker.StickerFramePagerBinding;
import com.fennolor.art.studio.util.FileUtils;
import com.fennolor.art.studio.util.StickerRepository;
import com.fennolor.art.studio.widget.SpacingDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StickerTabFragment extends Fragment {
    private StickerListener listener;
    /**
     * 0 means all items, 1 items with status 2, 2 new items, and 3 one online category. The value
     * stays 0 when no arguments were given.
     */
    private int pageType;
    private boolean isFrame;
    /**
     * Package-visible. getItems returns it, or an empty list while it is null.
     */
    List<StickerItem> items;
    private StickerFramePagerBinding binding;
    private StickerListAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.listener = (StickerListener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        List<StickerItem> arrayList;
        // The list and adapter are built only on the first call; later calls return the kept view
        // unchanged.
        if (this.binding == null) {
            this.binding = (StickerFramePagerBinding) DataBindingUtil.inflate(layoutInflater, R.layout.fragment_sticker_frame_pager, viewGroup, false);
            // Without arguments neither a list nor an adapter is set up, and the view stays empty.
            if (getArguments() != null) {
                this.pageType = getArguments().getInt("type", 0);
                this.isFrame = getArguments().getBoolean("is_frame", false);
                if (this.isFrame) {
                    arrayList = StickerRepository.data.getFrames();
                } else {
                    arrayList = StickerRepository.data.getStickers();
                }
                this.items = new ArrayList();
                if (this.pageType == 0) {
                    // The list returned by the repository is used as it is, without filtering.
                    this.items = arrayList;
                } else if (this.pageType == 1) {
                    for (StickerItem stickerItem : arrayList) {
                        // Status 2 is what this class treats as downloaded: such items show USE
                        // and are listed here, and deleting one sets its status back to 1.
                        if (stickerItem.getStatus() == 2) {
                            this.items.add(stickerItem);
                        }
                    }
                } else if (this.pageType == 2) {
                    this.items = filterNewItems(arrayList);
                } else if (this.pageType == 3) {
                    // A missing online_type becomes "", which matches only items whose online type
                    // is empty.
                    this.items = filterByOnlineType(arrayList, getArguments().getString("online_type", ""));
                }
                this.adapter = new StickerListAdapter(this.items, getActivity(), R.layout.item_sticker_shop);
                if (this.pageType == 1) {
                    // is downloaded sticker tab
                    this.adapter.setDeletable(true);
                    this.adapter.setOnItemDownloadListener(new StickerListAdapter.OnItemDownloadListener() {
                        @Override
                        public void onItemDownload(StickerItem stickerItem, int i) {
                            // The file is resolved by FileUtils from "/f/" for frames or "/s/" for
                            // stickers, followed by the item name.
                            FileUtils.delete(FileUtils.resolvePath(getActivity(), (isFrame ? "/f/" : "/s/") + stickerItem.getName(), "", false));
                            // remove downloaded sticker frame
                            stickerItem.setStatus(1);
                            adapter.notifyItemRemoved(i);
                            updateEmptyState();

                            if (listener != null) {
                                // Only the name is passed, after the file is deleted and the
                                // status reset.
                                listener.onStickerRemoved(stickerItem.getName());
                            }
                        }
                    });
                }
                this.adapter.setSelectable(false);
                this.adapter.setOnItemClickListener(new StickerListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(StickerItem stickerItem, int i) {
                        if (listener != null) {
                            listener.onStickerSelected(stickerItem, i);
                        }
                    }
                });
                this.adapter.setItemBindListener(new StickerListAdapter.ItemBindListener() {

                    @Override
                    public void onBind(StickerItem stickerItem, StickerListAdapter.ItemViewHolder itemViewHolder) {
                        // Status 2 shows USE. Status 1 shows GET, or the watch-video text when
                        // requiresVideo is true. Any other status also shows USE.
                        if (stickerItem.getStatus() == 2) {
                            itemViewHolder.getActionButton().setText("USE");
                        } else if (stickerItem.getStatus() == 1) {
                            if (stickerItem.requiresVideo()) {
                                itemViewHolder.getActionButton().setText(getString(R.string.download_watch_video));
                            } else {
                                itemViewHolder.getActionButton().setText("GET");
                            }
                        } else {
                            itemViewHolder.getActionButton().setText("USE");
                        }
                    }
                });
                // The padding dimension is truncated to whole pixels; for example, 12.75 px
                // becomes 12.
                int dimension = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
                this.binding.framePager.setHasFixedSize(true);
                this.binding.framePager.setLayoutManager(new LinearLayoutManager(getActivity()));
                SpacingDecoration spacingDecoration = new SpacingDecoration(dimension, 2);
                spacingDecoration.setIncludeEdge(false);
                this.binding.framePager.addItemDecoration(spacingDecoration);
                this.binding.framePager.setAdapter(this.adapter);
                updateEmptyState();
            }
        }
        return this.binding.getRoot();
    }

    /**
     * Uses the adapter's count rather than items, so it reflects what the list is showing. An
     * empty list shows the no-data layout and plays em.json in a loop at 1.8 scale; otherwise the
     * layout is hidden and the animation stopped.
     */
    private void updateEmptyState() {
        if (this.adapter.getItemCount() <= 0) {
            this.binding.noDataLayout.setVisibility(View.VISIBLE);
            this.binding.noDataAnimation.setAnimation("em.json");
            this.binding.noDataAnimation.loop(true);
            this.binding.noDataAnimation.setScale(1.8f);
            this.binding.noDataAnimation.playAnimation();
        } else {
            this.binding.noDataLayout.setVisibility(View.GONE);
            this.binding.noDataAnimation.cancelAnimation();
        }
    }

    public int getPageType() {
        return this.pageType;
    }

    /**
     * Rebuilds the status-2 list from the repository and gives it to the adapter, so items and
     * getItems follow what the tab shows.
     */
    public void reloadItems() {
        // Reads the repository again on each call, so status changes made from any tab appear.
        // Needs the adapter that onCreateView creates.
        List<StickerItem> source = this.isFrame ? StickerRepository.data.getFrames() : StickerRepository.data.getStickers();
        List arrayList = new ArrayList();
        Iterator it = source.iterator();
        while (it.hasNext()) {
            StickerItem stickerItem = (StickerItem) it.next();
            if (stickerItem.getStatus() == 2) {
                arrayList.add(stickerItem);
            }
        }
        this.items = arrayList;
        this.adapter.setItems(arrayList);
        this.adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Redraws one row. Before the view is built, nothing happens.
     */
    public void refreshItem(int i) {
        if (this.adapter != null) {
            adapter.notifyItemChanged(i);
        }
    }

    public void refreshAdapter() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps items whose online type equals str exactly, in repository order. getOnlineType must
     * not return null.
     */
    private List<StickerItem> filterByOnlineType(List<StickerItem> list, String str) {
        List<StickerItem> arrayList = new ArrayList();
        for (StickerItem stickerItem : list) {
            if (stickerItem.getOnlineType().equals(str)) {
                arrayList.add(stickerItem);
            }
        }
        return arrayList;
    }

    /**
     * Keeps items whose isNew is true, in repository order.
     */
    private List<StickerItem> filterNewItems(List<StickerItem> list) {
        List<StickerItem> arrayList = new ArrayList();
        for (StickerItem stickerItem : list) {
            if (stickerItem.isNew()) {
                arrayList.add(stickerItem);
            }
        }
        return arrayList;
    }

    /**
     * Never returns null: while items is unset it returns a new empty list; otherwise it returns
     * the field itself, not a copy.
     */
    public List<StickerItem> getItems() {
        return this.items == null ? new ArrayList() : this.items;
    }
}
