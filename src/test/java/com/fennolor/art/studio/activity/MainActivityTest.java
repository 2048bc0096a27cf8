/*
 * Drives the start activity through one whole session under Robolectric. It waits for the sticker
 * catalog to load from a StubServer and picks a photo two ways: as a file Uri, and as a media
 * store Uri. It checks the extras handed to the editor, then builds the editor from that same
 * intent to check where its shop buttons lead. Last, it opens and closes the collection fragment.
 * The catalog lives in the static StickerRepository.data, so it is cleared after the test.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import cas.chinese.tattoo.photo.editor.R;

import com.android.providers.media.MediaProvider;
import com.fennolor.art.studio.collection.CollectionFragment;
import com.fennolor.art.studio.util.StickerRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The catalog field is static and outlives the activity, so clearing it keeps a later test
     * from starting with this test's catalog.
     */
    @After
    public void forgetCatalog() {
        StickerRepository.data = null;
    }

    @Test
    public void startLoadsTheCatalogOpensTheEditorOnThePickedPhotoAndShowsTheCollection() throws Exception {
        // Must run before the activity is built, because serve writes the server URL into
        // preferences and the activity's setup reads it when it starts the catalog load.
        StubServer server = ShopActivityTest.serve(new File("stubs/server"));
        // Registers the media provider under the "media" authority so the content resolver query
        // below has a store to read.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 200 times at 10 ms and idles the main looper each time so results posted
        // back from the load get delivered. If the load never lands, the assertion below throws on
        // the null catalog.
        for (int i = 0; i < 200 && StickerRepository.data == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        assertFalse(StickerRepository.data.getStickers().isEmpty());

        main.findViewById(R.id.button_main_edit_photo).performClick();
        // The pick intent is kept so each result below is delivered as the answer to that same
        // request.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        String photo = FrameEditorActivityTest.photo(400, 300, false);
        // A file Uri result is expected to reach the editor as its plain filesystem path.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(photo, open.getStringExtra("selectedImagePath"));
        assertEquals(MainActivity.MAX_SIZE, open.getIntExtra("MAX_SIZE", 0));
        // Picked among several images by its media store Uri: the last the store lists, not the first.
        ShadowEnvironment.setExternalStorageDirectory(main.getFilesDir().toPath());
        // Storage now points under the app's files directory, so this second image joins the
        // earlier one and the store holds several.
        FrameEditorActivityTest.photo(300, 300, false);
        // Projects id and path together. The id builds the content Uri that is sent back, and the
        // path in the same row is what the editor must receive.
        Cursor images = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data"}, null, null, null);
        images.moveToLast();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.getLong(0))));
        assertEquals(images.getString(1), shadowOf(main).getNextStartedActivity().getStringExtra("selectedImagePath"));

        // Built from the intent the start activity fired, so the editor gets the picked path and
        // MAX_SIZE exactly as in a real launch.
        FrameEditorActivity editor = Robolectric.buildActivity(FrameEditorActivity.class, open).setup().get();
        editor.findViewById(R.id.button_collage_pattern_download).performClick();
        Intent shop = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBooleanExtra("is_frame_shop", false));
        editor.findViewById(R.id.rlt_fragment_sticker_shop).performClick();
        // Defaults to true, so this passes only if the sticker button really puts false into
        // is_frame_shop.
        assertFalse(shadowOf(editor).getNextStartedActivity().getBooleanExtra("is_frame_shop", true));
        // With no catalog, the sticker shop button must refuse to open the shop. The loop after
        // this drains the intents already queued, so the null check sees only what the next click
        // starts.
        StickerRepository.data = null;
        while (shadowOf(editor).getNextStartedActivity() != null) ;
        editor.findViewById(R.id.rlt_fragment_sticker_shop).performClick();
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(editor.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.button_main_collection).performClick();
        // Idling lets the fragment transaction commit before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fml_main_collection) instanceof CollectionFragment);
        main.onBackPressed();
        // The back press pops the collection, so the container ends up empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fml_main_collection));
    }
}
