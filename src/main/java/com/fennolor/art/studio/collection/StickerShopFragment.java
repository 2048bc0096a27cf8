/*
 * Shows the sticker or frame shop as a tabbed pager of StickerTabFragment pages, with a banner ad
 * added to a frame in the layout. The "shop_type" argument picks frames or stickers and sets the
 * header text. setupTabs must run before setupPager, because the pager uses the adapter that
 * setupTabs builds. currentPage follows the selected tab, so previews and single-item redraws
 * reach the visible page, while pendingRefreshPages delays full redraws of other tabs until they
 * are next selected. Back presses close an open preview first and only then reach the
 * BackListener.
 */
package com.fennolor.art.studio.collection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.helper.AdConfig;
import com.fennolor.art.studio.helper.PreviewLauncher;
import com.fennolor.art.studio.util.StickerRepository;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.Bundler;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StickerShopFragment extends Fragment {
    private boolean isFrameShop;
    private FragmentPagerItemAdapter pagerAdapter;
    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    /**
     * Stays 0 until a tab selection is reported, so before any swipe the first page is the target.
     */
    private int currentPage = 0;
    /**
     * Page indexes waiting for one full adapter redraw. The list is created in setupTabs; before
     * onCreateView, markPagesForRefresh finds pagerAdapter null and marks nothing.
     */
    private List<Integer> pendingRefreshPages;
    private AdView adView;
    private BackListener listener;

    public interface BackListener {
        void onBack();
    }

    /**
     * Stores the flag under "shop_type"; true opens the frame shop.
     */
    public static StickerShopFragment newInstance(boolean isFrame) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("shop_type", isFrame);
        StickerShopFragment fragment = new StickerShopFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_sticker_shop, viewGroup, false);
        this.tabLayout = (SmartTabLayout) inflate.findViewById(R.id.stl_fragment_sticker_shop);
        this.viewPager = (ViewPager) inflate.findViewById(R.id.vpg_fragment_sticker_shop);
        // Without arguments the sticker shop is built and the header keeps the text from the
        // layout.
        this.isFrameShop = false;
        if (getArguments() != null) {
            this.isFrameShop = getArguments().getBoolean("shop_type");
            TextView textView = (TextView) inflate.findViewById(R.id.txt_fragment_shop_header);
            if (this.isFrameShop) {
                textView.setText(getString(R.string.frame_shop_header));
            } else {
                textView.setText(getString(R.string.sticker_shop_header));
            }
        }
        ((ImageButton) inflate.findViewById(R.id.imb_shop_fragment_header_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        setupTabs(this.isFrameShop);
        setupPager();
        // The banner is created in code and placed in the fml_shop_fragment frame. The pause,
        // resume and destroy calls below tie it to the fragment's lifecycle.
        this.adView = new AdView(getActivity());
        this.adView.setAdUnitId(AdConfig.getBannerId(getActivity()));
        this.adView.setAdSize(AdSize.SMART_BANNER);
        ((FrameLayout) inflate.findViewById(R.id.fml_shop_fragment)).addView(this.adView);
        this.adView.loadAd(new AdRequest.Builder().build());
        return inflate;
    }

    @Override
    public void onDestroy() {
        // Checked against null because onDestroy can run when onCreateView never created the
        // banner.
        if (this.adView != null) {
            this.adView.removeAllViews();
            this.adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    /**
     * Opens the preview for position i in the currently selected tab's list.
     */
    public void previewItem(int i) {
        showPreview(i);
    }

    /**
     * The last page is the Downloaded tab, which rebuilds its list whenever it is selected, so it
     * never needs marking. With two categories there are five pages and pages 0 to 3 are marked. A
     * page is not added twice. name is not read.
     */
    public void markPagesForRefresh(String name) {
        if (this.pagerAdapter != null) {
            // mark every page except the last one
            for (int i = 0; i < this.pagerAdapter.getCount() - 1; i++) {
                if (!this.pendingRefreshPages.contains(i)) {
                    this.pendingRefreshPages.add(i);
                }
            }
        }
    }

    /**
     * Redraws one position, and only in the currently selected tab. Does nothing before the pager
     * exists.
     */
    public void forwardToCurrentPage(int i) {
        if (this.pagerAdapter != null) {
            // getPage can return null when that page's fragment has not been created, hence the
            // check.
            StickerTabFragment stickerTabFragment = (StickerTabFragment) this.pagerAdapter.getPage(this.currentPage);
            if (stickerTabFragment != null) {
                stickerTabFragment.refreshItem(i);
            }
        }
    }

    private void showPreview(int i) {
        if (this.pagerAdapter != null) {
            StickerTabFragment stickerTabFragment = (StickerTabFragment) this.pagerAdapter.getPage(this.currentPage);
            if (stickerTabFragment != null) {
                // Shows the preview in the fml_preview_thumb_fragment container. It receives the
                // current tab's whole list, the tapped position and whether frames are shown.
                PreviewLauncher.show(getActivity(), R.id.fml_preview_thumb_fragment, stickerTabFragment.getItems(), i, this.isFrameShop);
            }
        }
    }

    public void setListener(BackListener backListener) {
        this.listener = backListener;
    }

    /**
     * Pages are added in a fixed order that onPageSelected and markPagesForRefresh depend on: All
     * (type 0) at 0, New (type 2) at 1, one type-3 page per category from index 2, and Downloaded
     * (type 1) last. With three categories that makes six pages, with Downloaded at 5.
     * StickerRepository.data must already be loaded, because its category list is read without a
     * null check.
     */
    private void setupTabs(boolean isFrame) {
        this.pendingRefreshPages = new ArrayList<>();
        FragmentPagerItems pages = new FragmentPagerItems(getActivity());
        Bundler allArgs = new Bundler();
        allArgs.putInt("type", 0);
        allArgs.putBoolean("is_frame", isFrame);
        pages.add(FragmentPagerItem.of("All ", StickerTabFragment.class, allArgs.get()));
        pages.add(FragmentPagerItem.of("New ", StickerTabFragment.class, new Bundler().putInt("type", 2).putBoolean("is_frame", isFrame).get()));
        List<String> types = isFrame ? StickerRepository.data.getFrameCategories() : StickerRepository.data.getStickerCategories();
        Iterator it = types.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            // online_type carries the category name that this page filters on.
            pages.add(FragmentPagerItem.of(str, StickerTabFragment.class, new Bundler().putInt("type", 3).putString("online_type", str).putBoolean("is_frame", isFrame).get()));
        }
        pages.add(FragmentPagerItem.of("Downloaded ", StickerTabFragment.class, new Bundler().putInt("type", 1).putBoolean("is_frame", isFrame).get()));
        this.pagerAdapter = new FragmentPagerItemAdapter(getActivity().getSupportFragmentManager(), pages);
    }

    private void setupPager() {
        this.viewPager.setAdapter(this.pagerAdapter);
        // The tab strip is bound after the adapter is set, so its tabs come from the adapter's
        // pages.
        this.tabLayout.setViewPager(this.viewPager);
        this.tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float f, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                StickerTabFragment stickerTabFragment = (StickerTabFragment) pagerAdapter.getPage(i);
                if (stickerTabFragment != null) {
                    // The Downloaded page always rebuilds its list, because its contents depend on
                    // which items are downloaded at that moment.
                    if (stickerTabFragment.getPageType() == 1) {
                        // reload data
                        stickerTabFragment.reloadItems();
                    } else if (pendingRefreshPages.contains(i)) {
                        // The index is boxed so it is removed by value; remove(i) would drop the
                        // element at position i instead. Removing the mark means the page redraws
                        // once per marking.
                        pendingRefreshPages.remove(Integer.valueOf(i));
                        stickerTabFragment.refreshAdapter();
                    }
                }
            }
        });
    }

    /**
     * Returns true when the press was used, either to close a visible preview or by the listener,
     * and false when the caller should handle it. The header button ignores this result.
     */
    public boolean handleBack() {
        boolean handled = true;
        PreviewFragment preview = PreviewLauncher.findPreview(getActivity());
        if (preview != null && preview.isShowing()) {
            preview.close();
        } else if (this.listener != null) {
            this.listener.onBack();
        } else {
            handled = false;
        }
        return handled;
    }
}
