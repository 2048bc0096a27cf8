/*
 * Builds one tab per sticker group and shows each group in a StickerGalleryFragment page. Tabs
 * come first from downloaded folders under "/s/" that match the catalog and pass
 * FileUtils.isValidDirectory, then from the bundled sticker and frame id tables. stickerPaths is
 * filled in the same order, so tab index i maps to stickerPaths.get(i), and each tab's "id"
 * argument carries that index. The arguments may name a tab title and a sticker position to open
 * with. reloadTabs rebuilds everything, returns to the current tab and scroll position, and marks
 * every page in loadedPages so each one reloads its content the next time it is selected.
 */
package com.fennolor.art.studio.collection;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.fennolor.art.studio.util.FileUtils;
import com.fennolor.art.studio.util.StickerRepository;
import com.fennolor.art.studio.data.BundledStickers;
import com.fennolor.art.studio.model.StickerPath;
import com.fennolor.art.studio.sticker.BundledFrames;
import com.fennolor.art.studio.sticker.StickerEntry;
import com.fennolor.art.studio.model.StickerItem;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cas.chinese.tattoo.photo.editor.R;

public class StickerFrameFragment extends android.support.v4.app.Fragment {
    private List<StickerPath> stickerPaths;
    private ViewPager viewPager;

    private com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter pagerAdapter;

    /**
     * Index of the tab whose title matched the requested one. It stays -1 when nothing matched and
     * is not reset by later rebuilds.
     */
    private int selectedIndex = -1;

    private SmartTabLayout tabLayout;

    /**
     * Next tab index during a build, reset to 0 at the start of every build.
     */
    private int itemIndex = 0;

    /**
     * Indexes of pages that must reload their content when next selected; onPageSelected removes
     * each index as it handles it.
     */
    private List<Integer> loadedPages;

    /**
     * -1 when the arguments lack it. It is passed as click_item only to the bundled tab whose
     * title matches.
     */
    private int initialStickerPos;

    /**
     * Last position handled by onPageSelected, and the page reloadTabs returns to.
     */
    int currentPage;


    public StickerFrameFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        String selectedTitle = null;
        View view = inflater.inflate(R.layout.fragment_sticker_frame, viewGroup, false);
        this.tabLayout = (SmartTabLayout) view.findViewById(R.id.stl_fragment_sticker_frame);
        this.viewPager = (ViewPager) view.findViewById(R.id.vpg_fragment_sticker_frame);
        if (this.getArguments() != null) {
            // Without arguments selectedTitle stays null, so no tab is matched or preselected.
            selectedTitle = this.getArguments().getString("selectedSticker", null);
            this.initialStickerPos = this.getArguments().getInt("selectedStickerPos", -1);
        }

        this.loadedPages = new ArrayList();
        this.buildTabs(selectedTitle);
        this.setupPager();
        return view;
    }

    private void buildTabs(String selectedTitle) {
        com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems tabs = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems(this.getActivity());
        this.stickerPaths = new ArrayList();
        this.itemIndex = 0;
        File stickerDir = FileUtils.getDirectory(this.getActivity(), "/s/", "");
        File[] files = stickerDir.listFiles();

        for (int i = 0; i < files.length; ++i) {
            // A folder counts only if it is a directory, appears in the catalog and holds more
            // than one entry. A folder with a single file is skipped and left on disk.
            if (files[i].isDirectory() && this.isAvailableDirectory(files[i].getName()) && files[i].listFiles().length > 1) {
                // A valid folder gets a tab whose arguments carry its absolute path, the current
                // index and its title.
                if (FileUtils.isValidDirectory(files[i])) {
                    com.ogaclejapan.smarttablayout.utils.v4.Bundler args = new com.ogaclejapan.smarttablayout.utils.v4.Bundler();
                    args.putString("path", files[i].getAbsolutePath());
                    this.stickerPaths.add(new StickerPath(files[i].getAbsolutePath()));
                    args.putInt("id", this.itemIndex);

                    // Each %20 in the folder name becomes a space, and selectedTitle is compared
                    // with that result. For example, folder Cute%20Cats gives the tab Cute Cats.
                    String title = files[i].getName().replaceAll("%20", " ");
                    args.putString("title", title);
                    tabs.add(com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of(title, StickerGalleryFragment.class, args.get()));
                    if (selectedTitle != null && selectedTitle.equals(title)) {
                        this.selectedIndex = this.itemIndex;
                    }

                    ++this.itemIndex;
                } else {
                    // Incomplete download: remove the folder and its marker file
                    FileUtils.deleteDirectory(files[i].getAbsolutePath());
                    File datFile = new File(files[i].getAbsolutePath() + ".dat");
                    if (datFile.exists()) {
                        datFile.delete();
                    }
                }
            }
        }

        // Bundled stickers follow the downloaded folders and bundled frames come last, so their
        // indexes continue from itemIndex.
        this.addStickerItems(BundledStickers.getStickerIds(), BundledStickers.getEntries(this.getActivity()), tabs, selectedTitle);
        this.addStickerItems(BundledFrames.getStickerIds(), BundledFrames.getEntries(this.getActivity()), tabs, selectedTitle);
        // Every build creates a new adapter, which setupPager attaches.
        this.pagerAdapter = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter(this.getActivity().getSupportFragmentManager(), tabs);
    }

    private boolean isAvailableDirectory(String directory) {
        // Without a catalog or its item list, every directory is accepted. Otherwise the name must
        // exactly equal the name of some catalog item.
        if (StickerRepository.data != null && StickerRepository.data.getStickers() != null) {
            Iterator i = StickerRepository.data.getStickers().iterator();

            StickerItem stickerItem;
            do {
                if (!i.hasNext()) {
                    return false;
                }

                stickerItem = (StickerItem) i.next();
            } while (!stickerItem.getName().equals(directory));

            return true;
        } else {
            return true;
        }
    }

    private void addStickerItems(int[][] stickers, StickerEntry[] stickerEntries, com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems tabs, String selectedTitle) {
        // stickerEntries must be at least as long as stickers, because entry j supplies the title
        // for id row j.
        if (stickers != null) {
            for (int j = 0; j < stickers.length; ++j) {
                com.ogaclejapan.smarttablayout.utils.v4.Bundler args = new com.ogaclejapan.smarttablayout.utils.v4.Bundler();
                args.putIntArray("sticker_list", stickers[j]);
                this.stickerPaths.add(new StickerPath(stickers[j]));
                args.putInt("id", this.itemIndex);
                if (selectedTitle != null && selectedTitle.equals(stickerEntries[j].title)) {
                    this.selectedIndex = this.itemIndex;
                    // Only the matching tab gets click_item, so the requested sticker position
                    // applies to that one tab.
                    args.putInt("click_item", this.initialStickerPos);
                }

                tabs.add(com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of(stickerEntries[j].title, StickerGalleryFragment.class, args.get()));
                ++this.itemIndex;
            }
        }

    }

    private void setupPager() {
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout.setViewPager(this.viewPager);
        // A selectedIndex of 0 or -1 skips setCurrentItem.
        if (this.selectedIndex > 0) {
            this.viewPager.setCurrentItem(this.selectedIndex);
        }

        this.tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                StickerFrameFragment.this.onPageSelected(position);
            }
        });
    }

    private void onPageSelected(int position) {
        // Only pages marked by reloadTabs reload. The mark is removed before loading, so later
        // selections of the same page do nothing extra.
        if (this.loadedPages.contains(position)) {
            this.loadedPages.remove(Integer.valueOf(position));
            StickerGalleryFragment stickerGalleryFragment = (StickerGalleryFragment) this.pagerAdapter.getPage(position);
            // If getPage returns null, the mark is still gone and nothing reloads for this page.
            if (stickerGalleryFragment != null) {
                StickerPath stickerPath = this.stickerPaths.get(position);
                // A non-empty directory marks a downloaded folder; otherwise the bundled id list
                // is loaded.
                if (stickerPath.getDirectory() != null && !stickerPath.getDirectory().equals("")) {
                    stickerGalleryFragment.loadFromDirectory(stickerPath.getDirectory(), "");
                } else {
                    stickerGalleryFragment.loadStickerIds(stickerPath.getStickerIds());
                }

                stickerGalleryFragment.refresh();
            }
        }

        this.currentPage = position;
    }

    public void onPageVisible() {
    }

    public void reloadTabs() {
        int position = this.viewPager.getCurrentItem();
        // The text from getPageTitle for the current position becomes the title to match in the rebuild, so
        // the same group is found again even if its index has shifted.
        String name = this.pagerAdapter.getPageTitle(position).toString();
        this.buildTabs(name);
        // The tab strip's scroll position is captured before setupPager attaches the pager again,
        // and it is restored after the next layout.
        final int scrollY = this.tabLayout.getScrollY();
        final int scrollX = this.tabLayout.getScrollX();
        this.tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself first so it runs only once.
                    // removeOnGlobalLayoutListener needs API 16, and older versions use the
                    // deprecated name.
                    tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    tabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Every page has to reload its content once it is shown again
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    if (!loadedPages.contains(i)) {
                        loadedPages.add(i);
                    }
                }

                // If the pager already shows currentPage, onPageSelected is called directly so the
                // marks are handled now; otherwise the pager is moved to currentPage.
                if (viewPager.getCurrentItem() == currentPage) {
                    onPageSelected(currentPage);
                } else {
                    viewPager.setCurrentItem(currentPage, false);
                }

                tabLayout.scrollTo(scrollX, scrollY);
            }
        });
        this.setupPager();
    }

    public void selectSticker(String title) {
        // Null or empty titles are ignored. The first tab whose text equals the title is selected,
        // and no match leaves the page unchanged.
        if (title != null && !title.equals("")) {

            for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                if (title.equals(this.pagerAdapter.getPageTitle(i).toString())) {
                    this.viewPager.setCurrentItem(i);
                    break;
                }
            }
        }

    }
}
