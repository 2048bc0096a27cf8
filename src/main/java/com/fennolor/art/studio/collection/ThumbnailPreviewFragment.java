/*
 * Previews a list of StickerItem thumbnails in a pager with left and right arrows, and lets the
 * user download or pick an item. Tapping an item with status 1 downloads it through
 * ModelDownloader. When the item requires an ad and InterstitialAdManager has one loaded, that ad
 * is shown first, and the callbacks of this class later resume the download of the remembered
 * item. Items with any other status go straight to the StickerListener, which is the context
 * passed to a(Context) when it implements that interface. A separate adView is built with the
 * interstitial id from AdConfig and is handed to AdLoader.showInterstitial after downloads that
 * started without the manager's ad.
 */
package com.fennolor.art.studio.collection;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.art.studio.adapter.ThumbnailAdapter;
import com.fennolor.art.studio.common.InterstitialAdManager;
import com.fennolor.art.studio.download.ModelDownloader;
import com.fennolor.art.studio.helper.AdConfig;
import com.fennolor.art.studio.helper.ads.AdLoader;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.sticker.StickerListener;

import java.util.List;

import cas.chinese.tattoo.photo.editor.R;

public class ThumbnailPreviewFragment extends android.support.v4.a.i implements com.google.android.gms.ads.d.c_2 {
    /**
     * Static, so every instance shares it; newInstance overwrites it instead of putting the list
     * in the arguments.
     */
    private static List<StickerItem> previewItems;

    private ViewPager pager;

    private ThumbnailAdapter adapter;

    private com.google.android.gms.ads.h adView;

    private StickerListener listener;
    private ModelDownloader downloader;
    private boolean isFrame;
    /**
     * Set by the callback that takes a_2 and consumed by af. pendingItem is downloaded only if
     * this flag was set after the last showAd.
     */
    private boolean adPending;
    private StickerItem pendingItem;
    private int pendingPosition;
    /**
     * Counts calls to d. Reloading stops after 20 failures, but the counter keeps growing.
     */
    int adCounter = 0;

    public ThumbnailPreviewFragment() {
    }

    public static ThumbnailPreviewFragment newInstance(List<StickerItem> filteredItems, int selectedItem, boolean isFrame) {
        Bundle args = new Bundle();

        args.putInt("position", selectedItem);
        args.putBoolean("is_frame", isFrame);
        previewItems = filteredItems;
        ThumbnailPreviewFragment fragment = new ThumbnailPreviewFragment();
        fragment.g(args);
        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_thumbnail, viewGroup, false);
        Bundle args = h();
        if (args != null) {
            downloader = new ModelDownloader(j());
            final int position = args.getInt("position");
            // isFrame defaults to false and only decides the last argument passed to the
            // downloader.
            isFrame = h().getBoolean("is_frame", false);
            // This instance registers itself as the listener on the shared InterstitialAdManager
            // every time its view is created.
            InterstitialAdManager.getInstance(j()).setRewardListener(this);
            adapter = new ThumbnailAdapter(j(), previewItems, isFrame);
            adapter.setListener(new ThumbnailSelectionHandler());

            adView = new com.google.android.gms.ads.h(j());
            adView.a(AdConfig.getInterstitialId(j()));

            com.google.android.gms.ads.c_2.a_2 adRequestBuilder = new com.google.android.gms.ads.c_2.a_2();
            adView.a(adRequestBuilder.a());
            final View arrowLeft  = view.findViewById(R.id.imv_preview_arrow_left);
            arrowLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound keeps the arrow from moving before the first page; the right arrow
                    // likewise stops at the last index, for example index 3 with 4 pages.
                    if (pager.getCurrentItem() > 0) {
                        pager.setCurrentItem(pager.getCurrentItem() - 1);
                    }
                }
            });
            final View arrowRight  = view.findViewById(R.id.imv_preview_arrow_right);
            arrowRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager.getCurrentItem() < adapter.b() - 1) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    }
                }
            });

            // pager is assigned after the arrow listeners are created, which works because they
            // only read it on click.
            this.pager = (ViewPager) view.findViewById(R.id.vpg_preview_img);
            this.pager.setAdapter(adapter);
            this.pager.setCurrentItem(position);
            // Arrow visibility is set here for the starting page, and then on every page change
            // through the listener below.
            updateArrows(position, arrowLeft, arrowRight);

            this.pager.a(new ViewPager.f() {
                @Override
                public void b(int state) {
                }
                @Override
                public void a(int page, float offset, int offsetPixels) {
                }
                @Override
                public void a(int page) {
                    updateArrows(page, arrowLeft, arrowRight);
                }
            });
        }

        return view;
    }

    private void updateArrows(int page, View arrowLeft, View arrowRight) {
        // With a single page both checks match index 0, so both arrows are hidden.
        if (page == 0) {
            arrowLeft.setVisibility(View.INVISIBLE);
        } else {
            arrowLeft.setVisibility(View.VISIBLE);
        }
        if (page == adapter.b() - 1) {
            arrowRight.setVisibility(View.INVISIBLE);
        } else {
            arrowRight.setVisibility(View.VISIBLE);
        }
    }



    public void close() {
        this.j().f().a().a(this).d();
    }

    class ThumbnailSelectionHandler implements ThumbnailAdapter.ThumbnailClickListener {
        
        ThumbnailSelectionHandler() {
        }



        @Override
        public void onCloseClicked(View view) {
            ThumbnailPreviewFragment.this.close();
        }

        @Override
        public void onItemClicked(View view, final StickerItem item, final int position) {
            // Only status 1 leads to a download. Any other status hands the item to the listener,
            // and nothing happens when no listener is set.
            if (item.getStatus() == 1) {
                // The ad is shown only when the item needs one and the manager has both an ad
                // object and a loaded ad. Otherwise a load is started and the download runs now
                // with showAd true.
                if (item.requiresAd() && InterstitialAdManager.getInstance(j()).getRewardedAd() != null) {
                    if (InterstitialAdManager.getInstance(j()).isLoaded()) {
                        // Item and position are remembered so af can start the download later.
                        // adPending is cleared so that only the callback following this showing
                        // unlocks the item.
                        pendingItem = item;
                        pendingPosition = position;
                        adPending = false;
                        InterstitialAdManager.getInstance(j()).showAd();
                    } else {
                        InterstitialAdManager.getInstance(j()).loadAd();
                        downloadItem(item, position, true);
                    }
                } else {
                    downloadItem(item, position, true);
                }
            } else if (listener != null) {
                listener.onStickerSelected(item, position);
            }
        }
    }

    /**
     * On success the item's status becomes 2 and the listener is told the position. The page view
     * tagged "preview" plus the position gets the label USE, if that view and its text view exist.
     */
    private void downloadItem(final StickerItem item, final int position, final boolean showAd) {
        ModelDownloader.DownloadCallback callback = new ModelDownloader.DownloadCallback() {

            @Override
            public void onSuccess(List<String> files) {
                item.setStatus(2);
                View view = pager.findViewWithTag("preview" + position);
                if (view != null) {
                    TextView textView = (TextView) view.findViewById(R.id.txt_preview_download);
                    if (textView != null) {
                        textView.setText("USE");
                    }
                }
                if (listener != null) {
                    listener.onStickerDownloaded(position);
                }
                // The download after an ad passes showAd false, so that path shows no second ad.
                if (showAd) {
                    AdLoader.showInterstitial(new AdLoader.AdLoadListener() {
                        @Override
                        public void onComplete() {

                        }
                    }, adView, j(), "PREVIEW_THUMB");
                }
            }

            @Override
            public void onFailure() {
            }
        };
        // Both branches pass the name twice and differ only in the final flag, which follows
        // isFrame.
        if (isFrame) {
            downloader.download(j(), item.getUrl(), item.getPath(), item.getName(), item.getName(), callback, true);
        } else {
            downloader.download(j(), item.getUrl(), item.getPath(), item.getName(), item.getName(), callback, false);
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        try {
            // If the context does not implement StickerListener, listener stays null, and
            // selections and download notices are dropped.
            listener = (StickerListener) context;
        } catch (ClassCastException e) {}
    }

    @Override
    public void ac() {

    }

    @Override
    public void ad() {

    }

    @Override
    public void ae() {

    }

    // Reloads the ad and, once a reward was earned, unlocks the pending item
    @Override
    public void af() {
        InterstitialAdManager.getInstance(j()).loadAd();
        if (adPending) {
            adPending = false;
            if (pendingItem != null) {
                downloadItem(pendingItem, pendingPosition, false);
            }
        }
    }

    @Override
    public void a(com.google.android.gms.ads.d.a_2 rewardItem) {
        adPending = true;
    }

    @Override
    public void ag() {

    }

    @Override
    public void d(int errorCode) {
        // Example: after 20 failures adCounter is 20, and later failures no longer start a load.
        if (adCounter < 20) {
            InterstitialAdManager.getInstance(j()).loadAd();
        }
        adCounter++;
    }

}
