package com.fennolor.art.studio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.config.ConfigManager;
import com.fennolor.art.studio.helper.PreviewLauncher;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.FileUtils;
import com.fennolor.art.studio.util.StickerRepository;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File("stubs/server"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ConfigManager.KEY_SERVER_URL, server.getUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Stores the pack as a download would, then loads the catalog from the server. */
    private void loadCatalog(String storedPack) throws Exception {
        if (storedPack != null) {
            File dir = FileUtils.getDirectory(app, "/s/", storedPack);
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "1.png")));
        }
        StickerRepository.data = null;
        StickerRepository.load(app);
        waitFor(() -> StickerRepository.data != null);
    }

    private ShopActivity open(boolean frames) {
        return Robolectric.buildActivity(ShopActivity.class, new Intent(app, ShopActivity.class).putExtra("is_frame_shop", frames)).setup().get();
    }

    private static void settle(Activity activity) {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
    }

    /** Selects the tab and returns the item views of its list. */
    private static List<View> rows(Activity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.vpg_fragment_sticker_shop);
        pager.setCurrentItem(page);
        settle(activity);
        RecyclerView list = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(page).getView().findViewById(R.id.rcv_fragment_sticker_frame_pager);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static List<String> texts(Activity activity, int page) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity, page)) {
            texts.add(((TextView) row.findViewById(R.id.txt_item_sticker_shop_name)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.txt_item_sticker_shop_action)).getText());
        }
        return texts;
    }

    @Test
    public void browseListsTheCatalogByTabTypeWithGetOrUseByStatus() throws Exception {
        loadCatalog("Hearts");
        ShopActivity shop = open(false);
        ViewPager pager = shop.findViewById(R.id.vpg_fragment_sticker_shop);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Love", pager.getAdapter().getPageTitle(2));
        assertEquals(Arrays.asList("Hearts:USE", "Roses:WATCH VIDEO", "Stars:GET"), texts(shop, 0));
        assertEquals(Arrays.asList("Hearts:USE"), texts(shop, 1));
        assertEquals(Arrays.asList("Hearts:USE", "Roses:WATCH VIDEO"), texts(shop, 2));
        assertEquals(Arrays.asList("Stars:GET"), texts(shop, 3));
        assertEquals(Arrays.asList("Hearts:USE"), texts(shop, 4));

        ShopActivity frameShop = open(true);
        assertEquals("Frame shop", ((TextView) frameShop.findViewById(R.id.txt_fragment_shop_header)).getText());
        assertEquals(Arrays.asList("Gold:GET", "Wood:GET", "Neon:GET"), texts(frameShop, 0));
        assertEquals(Arrays.asList("Neon:GET"), texts(frameShop, 3));
    }

    /** Opens the item's preview from the All tab and presses its GET. */
    private TextView pressGet(ShopActivity shop, int position) {
        rows(shop, 0).get(position).performClick();
        settle(shop);
        assertTrue(PreviewLauncher.findPreview(shop).isShowing());
        TextView get = shop.findViewById(R.id.vpg_preview_img).findViewWithTag("preview" + position).findViewById(R.id.txt_preview_download);
        assertEquals("GET", get.getText());
        get.performClick();
        return get;
    }

    @Test
    public void downloadUnpacksThePackMarksItUseAndTellsTheHost() throws Exception {
        loadCatalog(null);
        ShopActivity shop = open(false);
        final StickerItem stars = StickerRepository.data.getStickers().get(2);
        TextView button = pressGet(shop, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> stars.getStatus() == 2);
        File dir = new File(FileUtils.resolvePath(app, "/s/Stars", "", false));
        assertTrue(new File(dir, "1.png").isFile() && new File(dir, "2.png").isFile());
        assertFalse(new File(dir, "Stars.io").exists());
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        assertEquals("USE", button.getText());
        PreviewLauncher.findPreview(shop).close();
        assertEquals("Stars:USE", texts(shop, 0).get(2));
    }

    @Test
    public void failedDownloadShowsTheToastAndMarksNothing() throws Exception {
        loadCatalog(null);
        final StickerItem ghost = new StickerItem("Ghost", "thumbs/Ghost.png", "packs/Ghost.zip", "#000000", "Fun", false, false);
        StickerRepository.data.getStickers().add(ghost);
        ShopActivity shop = open(false);
        pressGet(shop, 3);
        waitFor(() -> "Download failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ghost.getStatus());

        ShadowToast.reset();
        server.stop();
        PreviewLauncher.findPreview(shop).close();
        pressGet(shop, 2);
        waitFor(() -> "Download failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, StickerRepository.data.getStickers().get(2).getStatus());
    }

    @Test
    public void deleteInTheDownloadedTabRemovesThePackAndSetsGet() throws Exception {
        loadCatalog("Hearts");
        ShopActivity shop = open(false);
        rows(shop, 4).get(0).findViewById(R.id.imb_item_sticker_shop_delete).performClick();
        assertFalse(new File(FileUtils.resolvePath(app, "/s/Hearts", "", false)).exists());
        assertEquals(1, StickerRepository.data.getStickers().get(0).getStatus());
        assertTrue(rows(shop, 4).isEmpty());
        assertEquals("Hearts:GET", texts(shop, 0).get(0));
    }

    @Test
    public void useFinishesTheShopWithThePackName() throws Exception {
        loadCatalog("Hearts");
        ShopActivity shop = open(false);
        rows(shop, 0).get(0).findViewById(R.id.txt_item_sticker_shop_action).performClick();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        assertEquals("Hearts", shadowOf(shop).getResultIntent().getStringExtra("is_use_sticker"));
        assertFalse(shadowOf(shop).getResultIntent().getBooleanExtra("is_download_completed", true));
    }
}
