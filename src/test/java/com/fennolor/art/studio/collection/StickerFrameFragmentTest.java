/*
 * Robolectric tests for the sticker panel fragment. Each test lays out pack folders in the app's
 * sticker directory and attaches the panel to a host activity that records each sticker handed to
 * it. The tests then read the pager's tab titles, its current item and the grid on each page. Tab
 * order and folder cleanup are checked both with and without the static StickerRepository.data
 * catalog. tearDown resets that catalog so a value set in one test does not leak into the next.
 * Each test calls showPanel before reading the pager, and calls idle after each reload or
 * selection so posted work has run.
 */
package com.fennolor.art.studio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.FileUtils;
import com.fennolor.art.studio.util.StickerRepository;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerFrameFragmentTest {
    /**
     * Field initializers run once per test instance, so each test gets a fresh host activity and a
     * sticker directory resolved against it.
     */
    private final StickerHostActivity host = Robolectric.setupActivity(StickerHostActivity.class);
    private final File stickers = FileUtils.getDirectory(host, "/s/", "");
    private StickerFrameFragment panel;

    @After
    public void tearDown() {
        // The catalog is static and shared by all tests; setting it back to null returns the panel
        // to the no-catalog case that the first test starts in.
        StickerRepository.data = null;
    }

    /** A pack folder holding the named files; .png files are real images. */
    private File pack(String name, String... files) throws IOException {
        File dir = new File(stickers, name);
        // The result of mkdirs is ignored, so an existing folder is reused as it is.
        dir.mkdirs();
        for (String file : files) {
            FileOutputStream out = new FileOutputStream(new File(dir, file));
            // Only names ending in .png get an encoded 8x8 PNG. Other names stay empty files, so a
            // pack made only of .txt files holds no images.
            if (file.endsWith(".png"))
                android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        return dir;
    }

    private void showPanel() {
        panel = new StickerFrameFragment();
        // commitNow attaches the fragment synchronously, so panel.getView() is non-null straight
        // after it; idle then runs the work the panel posted.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        idle();
    }

    private void idle() {
        // Advances the paused main looper by 100 ms of fake time, running every task that falls
        // due in that window, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ViewPager pager() {
        return (ViewPager) panel.getView().findViewById(R.id.vpg_fragment_sticker_frame);
    }

    /** The grid of the page at position. */
    private RecyclerView grid(int position) {
        // getPage returns the fragment at that position. Its view exists only once the pager has
        // built the page, so callers idle first.
        return (RecyclerView) ((FragmentPagerItemAdapter) pager().getAdapter()).getPage(position).getView().findViewById(R.id.rcv_fragment_sticker_frame_pager);
    }

    private List<String> titles() {
        PagerAdapter adapter = pager().getAdapter();
        List<String> titles = new ArrayList<>();
        // Collects the labels in adapter order, so the expected lists also check tab order.
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(adapter.getPageTitle(i).toString());
        return titles;
    }

    @Test
    public void downloadedPackComesFirstAndInvalidFoldersAreDeleted() throws IOException {
        // The folder name is URL-encoded, and the tab shows it decoded as "Cute Cats".
        pack("Cute%20Cats", "a.png", "b.png");
        File unfinished = pack("Dogs", "a.png", "b.png");
        // The Dogs.dat file beside the Dogs folder makes that pack count as unfinished: the panel
        // is expected to delete both the folder and the .dat file.
        new File(stickers, "Dogs.dat").createNewFile();
        File noImages = pack("Notes", "a.txt", "b.txt");
        showPanel();

        // The downloaded pack comes first, followed by the three built-in groups; Dogs and Notes
        // get no tab.
        assertEquals(Arrays.asList("Cute Cats", "Shapes", "Dots", "Borders"), titles());
        assertFalse(unfinished.exists());
        assertFalse(new File(stickers, "Dogs.dat").exists());
        assertFalse(noImages.exists());

        // With a catalog loaded, a folder it does not name gets no tab and stays on disk.
        StickerRepository.data = new StickerRepository();
        StickerRepository.data.getStickers().add(new StickerItem("Birds", "", "", "", "", false, false));
        panel.reloadTabs();
        idle();
        assertEquals(Arrays.asList("Shapes", "Dots", "Borders"), titles());
        // The folder survives even though its tab is gone.
        assertTrue(new File(stickers, "Cute%20Cats").isDirectory());
    }

    @Test
    public void reloadTabsKeepsTheCurrentTabAndSelectStickerMovesToIt() throws IOException {
        showPanel();
        panel.selectSticker("Dots");
        idle();
        // Dots is the second tab, at position 1.
        assertEquals(1, pager().getCurrentItem());

        pack("Cute%20Cats", "a.png", "b.png");
        panel.reloadTabs();
        idle();
        assertEquals("Cute Cats", titles().get(0));
        // The new pack at position 0 pushes Dots to index 2. The pager follows the tab it was on
        // rather than staying at index 1.
        assertEquals(2, pager().getCurrentItem());
        // The page now at that position shows that group's stickers again.
        assertEquals(3, grid(2).getAdapter().getItemCount());

        panel.selectSticker("Cute Cats");
        idle();
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void gridShowsThePackImagesAndTapReachesTheHost() throws IOException {
        File dir = pack("Cute%20Cats", "a.png", "b.png", "readme.txt");
        showPanel();

        // The downloaded pack is the first tab, so page 0 is Cute Cats.
        RecyclerView grid = grid(0);
        // readme.txt is left out of the grid; only the two PNGs are counted.
        assertEquals(2, grid.getAdapter().getItemCount());
        // The second child is b.png, and clicking it must reach the host's listener, which appends
        // it to selected.
        grid.getChildAt(1).performClick();

        assertEquals(1, host.selected.size());
        assertEquals(2, host.selected.get(0).getType());
        assertEquals(new File(dir, "b.png").getAbsolutePath(), host.selected.get(0).getPath());
    }
}
