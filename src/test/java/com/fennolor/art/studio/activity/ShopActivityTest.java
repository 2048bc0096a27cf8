/*
 * Tests the sticker and frame shop screens against a StubServer that serves the files under
 * stubs/server. A server is started before each test and stopped after it. serve points the app at
 * it through the server URL preference. loadCatalog can first place a pack on disk as a finished
 * download would, then reloads the static catalog and waits for it. row and texts read a tab's
 * list by switching the ViewPager to that tab. The tests cover listing by tab and status, a
 * successful download, a failed download, delete, and use.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.config.ConfigManager;
import com.fennolor.art.studio.helper.PreviewLauncher;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.*;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.Callable;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
    /**
     * The toast expected for both kinds of failure below: a pack the server does not have, and a
     * stopped server.
     */
    private static final String FAILED = "Download failed, please try again";
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    /**
     * Static so the start-activity test can reuse it. commit writes the preference synchronously,
     * so the URL is in place before any load reads it.
     */
    public static StubServer serve(File root) throws Exception {
        StubServer server = new StubServer(root);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ConfigManager.KEY_SERVER_URL, server.getUrl()).commit();
        return server;
    }

    @Before
    public void startServer() throws Exception {
        server = serve(new File("stubs/server"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 2000 times, idling the main looper and then sleeping 10 ms. It stops as soon as
     * done returns true. The final assertion fails the test if the condition never held.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Stores the pack as a download would, then loads the catalog from the server. */
    private void loadCatalog(String storedPack) throws Exception {
        // Null places nothing, so every pack starts undownloaded. A name writes a single 8x8 PNG
        // as 1.png into the pack's directory under "/s/", which is enough for the catalog to treat
        // that pack as stored.
        if (storedPack != null) {
            File dir = FileUtils.getDirectory(app, "/s/", storedPack);
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "1.png")));
        }
        // Cleared first so waitFor passes only when this load has finished, not on a catalog left
        // from earlier.
        StickerRepository.data = null;
        StickerRepository.load(app);
        waitFor(() -> StickerRepository.data != null);
    }

    private ShopActivity open(boolean frames) {
        // The is_frame_shop extra chooses between the frame shop and the sticker shop.
        return Robolectric.buildActivity(ShopActivity.class, new Intent(app, ShopActivity.class).putExtra("is_frame_shop", frames)).setup().get();
    }

    private static void settle() {
        // idleFor moves the looper clock forward 100 ms, so messages scheduled for later, such as
        // a page change or a layout pass, also run. A plain idle would leave them queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Selects the tab and returns the row at position of its list. */
    private static View row(Activity activity, int page, int position) {
        ViewPager pager = activity.findViewById(R.id.vpg_fragment_sticker_shop);
        pager.setCurrentItem(page);
        settle();
        RecyclerView list = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(page).getView().findViewById(R.id.rcv_fragment_sticker_frame_pager);
        // Returns null once position passes the adapter's item count, and that null is what ends
        // the loop in texts.
        return position < list.getAdapter().getItemCount() ? list.findViewHolderForAdapterPosition(position).itemView : null;
    }

    /** The tab's rows as "name:action " each. */
    private static String texts(Activity activity, int page) {
        String texts = "";
        View row;
        // Each call to row selects the page again and settles the looper. For the All tab of the
        // first test this builds "Hearts:USE Roses:WATCH VIDEO Stars:GET ", with its trailing
        // space.
        for (int i = 0; (row = row(activity, page, i)) != null; i++) {
            texts += ((TextView) row.findViewById(R.id.txt_item_sticker_shop_name)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.txt_item_sticker_shop_action)).getText() + " ";
        }
        return texts;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void browseListsTheCatalogByTabTypeWithGetOrUseByStatus() throws Exception {
        // Only Hearts is placed on disk, so it alone reads USE. Roses and Stars keep the actions
        // the served catalog gives them.
        loadCatalog("Hearts");
        ShopActivity shop = open(false);
        assertEquals("Love", ((ViewPager) shop.findViewById(R.id.vpg_fragment_sticker_shop)).getAdapter().getPageTitle(2));
        assertEquals("Hearts:USE Roses:WATCH VIDEO Stars:GET ", texts(shop, 0));
        ImageView thumb = row(shop, 0, 0).findViewById(R.id.view_item_sticker_shop_color);
        // The thumbnail loads asynchronously, so the test waits for a drawable before comparing
        // its pixels with the served image.
        waitFor(() -> thumb.getDrawable() != null);
        assertTrue(((BitmapDrawable) thumb.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile("stubs/server/thumbs/Hearts.png")));
        // The remaining tabs filter the same three packs by type. Tab 4, where delete is tested
        // below, lists only Hearts, the one pack on disk.
        assertEquals("Hearts:USE ", texts(shop, 1));
        assertEquals("Hearts:USE Roses:WATCH VIDEO ", texts(shop, 2));
        assertEquals("Stars:GET ", texts(shop, 3));
        assertEquals("Hearts:USE ", texts(shop, 4));

        // The same server catalog gives the frame shop its own list and header.
        ShopActivity frameShop = open(true);
        assertEquals("Frame shop", ((TextView) frameShop.findViewById(R.id.txt_fragment_shop_header)).getText());
        assertEquals("Gold:GET Wood:GET Neon:GET ", texts(frameShop, 0));
        assertEquals("Neon:GET ", texts(frameShop, 3));
    }

    /** Opens the item's preview from the All tab and presses its GET. */
    private TextView pressGet(ShopActivity shop, int position) {
        row(shop, 0, position).performClick();
        settle();
        assertTrue(PreviewLauncher.findPreview(shop).isShowing());
        TextView get = shop.findViewById(R.id.vpg_preview_img).findViewWithTag("preview" + position).findViewById(R.id.txt_preview_download);
        assertEquals("GET", get.getText());
        get.performClick();
        return get;
    }

    @Test
    public void downloadUnpacksThePackMarksItUseAndTellsTheHost() throws Exception {
        // Nothing placed on disk, so Stars at index 2 starts with status 1. These tests read
        // status 2 as downloaded.
        loadCatalog(null);
        ShopActivity shop = open(false);
        StickerItem stars = StickerRepository.data.getStickers().get(2);
        TextView button = pressGet(shop, 2);
        // A dialog is expected to be showing while the download runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> stars.getStatus() == 2);
        // The served zip unpacks to 1.png and 2.png. The names are sorted because File.list
        // returns them in no set order.
        String[] files = new File(FileUtils.resolvePath(app, "/s/Stars", "", false)).list();
        Arrays.sort(files);
        assertEquals("[1.png, 2.png]", Arrays.toString(files));
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        assertEquals("USE", button.getText());
        PreviewLauncher.findPreview(shop).close();
        // After the preview closes, the list has also switched Stars to USE.
        assertTrue(texts(shop, 0).contains("Stars:USE"));
        row(shop, 0, 2).performClick();
        // Tapping the row of the newly downloaded pack leaves is_download_completed set to true in
        // the result for the host.
        assertTrue(shadowOf(shop).getResultIntent().getBooleanExtra("is_download_completed", false));
        // A fresh load still reports status 2, because the status comes from the files now on
        // disk.
        loadCatalog(null);
        assertEquals(2, StickerRepository.data.getStickers().get(2).getStatus());
    }

    @Test
    public void failedDownloadShowsTheToastAndMarksNothing() throws Exception {
        loadCatalog(null);
        StickerItem stars = StickerRepository.data.getStickers().get(2);
        // Points Stars at a zip the server does not hold, so fetching it fails.
        stars.path = "packs/Ghost.zip";
        ShopActivity shop = open(false);
        pressGet(shop, 2);
        waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        // Status stays 1 both in memory and after a reload, so a failed download leaves no mark.
        assertEquals(1, stars.getStatus());
        loadCatalog(null);
        assertEquals(1, StickerRepository.data.getStickers().get(2).getStatus());

        // Resetting the toasts keeps the next waitFor from passing on the first failure's toast.
        ShadowToast.reset();
        // With the server stopped, the second attempt fails on the connection instead of on a
        // missing file.
        server.stop();
        PreviewLauncher.findPreview(shop).close();
        pressGet(shop, 2);
        waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, StickerRepository.data.getStickers().get(2).getStatus());
    }

    @Test
    public void deleteInTheDownloadedTabRemovesThePackAndSetsGet() throws Exception {
        loadCatalog("Hearts");
        ShopActivity shop = open(false);
        // Tab 4 holds only Hearts, so row 0 is its delete button.
        row(shop, 4, 0).findViewById(R.id.imb_item_sticker_shop_delete).performClick();
        assertFalse(new File(FileUtils.resolvePath(app, "/s/Hearts", "", false)).exists());
        assertEquals(1, StickerRepository.data.getStickers().get(0).getStatus());
        assertEquals("", texts(shop, 4));
        // After the delete, the All tab offers Hearts for download again.
        assertTrue(texts(shop, 0).startsWith("Hearts:GET"));
    }

    @Test
    public void useFinishesTheShopWithThePackName() throws Exception {
        loadCatalog("Hearts");
        ShopActivity shop = open(false);
        // Clicks the action text, which reads USE for the stored Hearts pack, not the row itself.
        row(shop, 0, 0).findViewById(R.id.txt_item_sticker_shop_action).performClick();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        assertEquals("Hearts", shadowOf(shop).getResultIntent().getStringExtra("is_use_sticker"));
        // The default is true, so this passes only if the result explicitly carries false.
        assertFalse(shadowOf(shop).getResultIntent().getBooleanExtra("is_download_completed", true));
    }
}
