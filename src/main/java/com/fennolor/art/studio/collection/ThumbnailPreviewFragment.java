/*
 * Previews a list of StickerItem thumbnails in a pager with left and right arrows, and lets the
 * user download or pick an item. Tapping an item with status 1 downloads it through
 * ModelDownloader. When the item requires an ad and InterstitialAdManager has one loaded, that ad
 * is shown first, and the callbacks of this class later resume the download of the remembered
 * item. Items with any other status go straight to the StickerListener, which is the context
 * passed to onAttach(Context) when it implements that interface. A separate interstitialAd is built with the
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
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.model.StickerListener;

import java.util.ArrayList;
import java.util.List;

import cas.chinese.tattoo.photo.editor.R;

public class ThumbnailPreviewFragment extends PreviewFragment implements com.google.android.gms.ads.reward.RewardedVideoAdListener {
    /**
     * Static, so every instance shares it; newInstance overwrites it, and puts a copy of the list
     * in the arguments for a preview restored after the process was restarted.
     */
    private static List<StickerItem> previewItems;

    private ViewPager pager;

    private ThumbnailAdapter adapter;

    private com.google.android.gms.ads.InterstitialAd interstitialAd;

    private StickerListener listener;
    private ModelDownloader downloader;
    private boolean isFrame;
    /**
     * Set by the callback that takes RewardItem and consumed by onRewardedVideoAdClosed. pendingItem is downloaded only if
     * this flag was set after the last showAd.
     */
    private boolean rewardEarned;
    private StickerItem pendingItem;
    private int pendingPosition;
    /**
     * Counts calls to onRewardedVideoAdFailedToLoad. Reloading stops after 20 failures, but the counter keeps growing.
     */
    int adCounter = 0;

    public ThumbnailPreviewFragment() {
    }

    public static ThumbnailPreviewFragment newInstance(List<StickerItem> filteredItems, int selectedItem, boolean isFrame) {
        Bundle args = new Bundle();

        args.putInt("position", selectedItem);
        args.putBoolean("is_frame", isFrame);
        args.putSerializable("items", new ArrayList<>(filteredItems));
        previewItems = filteredItems;
        ThumbnailPreviewFragment fragment = new ThumbnailPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_thumbnail, viewGroup, false);
        Bundle args = getArguments();
        if (args != null) {
            downloader = new ModelDownloader(getActivity());
            final int position = args.getInt("position");
            // isFrame defaults to false and only decides the last argument passed to the
            // downloader.
            isFrame = getArguments().getBoolean("is_frame", false);
            // This instance registers itself as the listener on the shared InterstitialAdManager
            // every time its view is created.
            InterstitialAdManager.getInstance(getActivity()).setRewardListener(this);
            if (previewItems == null) {
                previewItems = (List<StickerItem>) args.getSerializable("items");
            }
            adapter = new ThumbnailAdapter(getActivity(), previewItems, isFrame);
            adapter.setListener(new ThumbnailSelectionHandler());

            interstitialAd = new com.google.android.gms.ads.InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(AdConfig.getInterstitialId(getActivity()));

            com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = new com.google.android.gms.ads.AdRequest.Builder();
            interstitialAd.loadAd(adRequestBuilder.build());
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
                    if (pager.getCurrentItem() < adapter.getCount() - 1) {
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

            this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }
                @Override
                public void onPageScrolled(int page, float offset, int offsetPixels) {
                }
                @Override
                public void onPageSelected(int page) {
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
        if (page == adapter.getCount() - 1) {
            arrowRight.setVisibility(View.INVISIBLE);
        } else {
            arrowRight.setVisibility(View.VISIBLE);
        }
    }



    public void close() {
        this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // The shared manager outlives this preview; it lets go of it with the view that set it.
        InterstitialAdManager.getInstance(getActivity()).setRewardListener(null);
        super.onDestroyView();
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
                if (item.requiresVideo() && InterstitialAdManager.getInstance(getActivity()).getRewardedAd() != null) {
                    if (InterstitialAdManager.getInstance(getActivity()).isLoaded()) {
                        // Item and position are remembered so onRewardedVideoAdClosed can start the download later.
                        // rewardEarned is cleared so that only the callback following this showing
                        // unlocks the item.
                        pendingItem = item;
                        pendingPosition = position;
                        rewardEarned = false;
                        InterstitialAdManager.getInstance(getActivity()).showAd();
                    } else {
                        InterstitialAdManager.getInstance(getActivity()).loadAd();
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
                    }, interstitialAd, getActivity(), "PREVIEW_THUMB");
                }
            }

            @Override
            public void onFailure() {
            }
        };
        // Both branches pass the name twice and differ only in the final flag, which follows
        // isFrame.
        if (isFrame) {
            downloader.download(getActivity(), item.getUrl(), item.getPath(), item.getName(), item.getName(), callback, true);
        } else {
            downloader.download(getActivity(), item.getUrl(), item.getPath(), item.getName(), item.getName(), callback, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the context does not implement StickerListener, listener stays null, and
            // selections and download notices are dropped.
            listener = (StickerListener) context;
        } catch (ClassCastException e) {}
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    // Reloads the ad and, once a reward was earned, unlocks the pending item
    @Override
    public void onRewardedVideoAdClosed() {
        InterstitialAdManager.getInstance(getActivity()).loadAd();
        if (rewardEarned) {
            rewardEarned = false;
            if (pendingItem != null) {
                downloadItem(pendingItem, pendingPosition, false);
            }
        }
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        rewardEarned = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Example: after 20 failures adCounter is 20, and later failures no longer start a load.
        if (adCounter < 20) {
            InterstitialAdManager.getInstance(getActivity()).loadAd();
        }
        adCounter++;
    }

}
