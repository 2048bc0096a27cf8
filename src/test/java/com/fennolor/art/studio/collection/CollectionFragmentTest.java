/*
 * Tests the collection screen under Robolectric with image files written into external storage.
 * Each file gets a set modification time, and the media provider is registered before every test.
 * Each open builds a fresh FragmentActivity holding the fragment in one container, with the
 * preview's container layered above it. The tests cover newest-first order, grouping by folder,
 * opening and closing the preview, showing an EXIF-rotated JPEG upright, share, and delete behind
 * a confirmation dialog, including storage reached through a symbolic link.
 */
package com.fennolor.art.studio.collection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cas.chinese.tattoo.photo.editor.R;

import com.android.providers.media.MediaProvider;
import com.fennolor.art.studio.helper.PreviewLauncher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionFragmentTest {
    /**
     * Gives each test a fresh directory, used for the symbolic-link storage in the last test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FragmentActivity activity;
    private CollectionFragment fragment;
    /**
     * Set only through the fragment's back callback, so the tests can tell when the collection
     * asks its host to close.
     */
    private boolean collectionClosed;

    @Before
    public void registerMediaStore() {
        // Registered before every test so the fragment has a media store to query and delete from.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** A 40x40 PNG of one colour; a ".jpg" is a 240x120 JPEG, black at its left, stored sideways: EXIF orientation 6 turns it upright. */
    private static File save(String dir, String name, int color, long seconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), dir + name);
        file.getParentFile().mkdirs();
        boolean jpeg = name.endsWith(".jpg");
        Bitmap bitmap = Bitmap.createBitmap(jpeg ? 240 : 40, jpeg ? 120 : 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // For a PNG the rectangle's right edge is 0, so nothing is drawn and the image stays one
        // solid colour. For a JPEG the left 60 of 240 columns turn black.
        new Canvas(bitmap).drawRect(0, 0, jpeg ? 60 : 0, 120, new Paint());
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        if (jpeg) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            exif.saveAttributes();
        }
        // Set after the EXIF write because saveAttributes rewrites the file, which would replace
        // the modification time the ordering tests rely on.
        file.setLastModified(seconds * 1000);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hosts the collection as the start activity will: its container, with the preview's above it. */
    private void open() {
        // Each call builds a new activity and fragment, so files saved between two calls are read
        // again.
        activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout root = new FrameLayout(activity);
        FrameLayout list = new FrameLayout(activity);
        list.setId(View.generateViewId());
        FrameLayout preview = new FrameLayout(activity);
        preview.setId(R.id.fml_collection_fullscreen);
        root.addView(list);
        // Added second, so the preview container sits above the list.
        root.addView(preview);
        activity.setContentView(root);
        fragment = new CollectionFragment();
        fragment.setCallback(new CollectionFragment.BackListener() {
            public void onBack() {
                collectionClosed = true;
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(list.getId(), fragment).commitNow();
        // Idling lets the fragment finish loading its images before the tests look at the grid.
        idle();
    }

    private RecyclerView grid() {
        return (RecyclerView) fragment.getView().findViewById(R.id.rcv_collection);
    }

    private String shownPath(int i) {
        // Folder 0 is the one the grid shows, so index i here matches grid position i.
        return fragment.folders.get(0).getItems().get(i).getPath();
    }

    private BackHandler tap(int position) {
        grid().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // Idling after the click lets the preview attach, and PreviewLauncher then finds it as the
        // BackHandler the tests drive.
        return (BackHandler) PreviewLauncher.findPreview(activity);
    }

    private static ViewPager pager(BackHandler preview) {
        return (ViewPager) preview.getView().findViewById(R.id.vpg_fullscreen_img);
    }

    /** The page the pager is scrolled to. */
    private static View page(BackHandler preview) {
        ViewPager pager = pager(preview);
        // The pager keeps the pages next to the current one as children too, so the current page
        // is the child whose left edge equals the pager's scroll offset. If no child matches, the
        // result is null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The sideways JPEG of save shows upright: 120x240, black on top. */
    private static void assertUpright(View view) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        assertEquals(Arrays.asList(120, 240), Arrays.asList(shown.getWidth(), shown.getHeight()));
        // Orientation 6 turns the 240x120 image a quarter turn clockwise, so its first 60 columns
        // become the top 60 rows of a 120x240 image. Pixel (60,20) is therefore black and (60,220)
        // keeps the white the test saved.
        assertTrue(Color.red(shown.getPixel(60, 20)) < 50 && Color.red(shown.getPixel(60, 220)) > 200);
    }

    private static void delete(BackHandler preview, int button) {
        // The delete button is taken from the current page, so whichever image is showing is the
        // one deleted.
        page(preview).findViewById(R.id.imb_pager_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void listsTheSavedImagesNewestFirst() throws Exception {
        open();
        // With no images saved, the grid starts empty.
        assertEquals(0, grid().getAdapter().getItemCount());

        File a = save("PhotoEditor/", "a.png", Color.RED, 100);
        File b = save("PhotoEditor/", "b.png", Color.GREEN, 300);
        File c = save("PhotoEditor/", "c.png", Color.BLUE, 200);
        // Times 100, 300 and 200 give the order b, c, a. d.png is newer still but sits under
        // Pictures, and the grid does not list it.
        save("Pictures/", "d.png", Color.YELLOW, 400);
        open();
        // Counts laid-out child views, so all three rows must be bound.
        assertEquals(3, grid().getChildCount());
        assertEquals(Arrays.asList(b.getPath(), c.getPath(), a.getPath()), Arrays.asList(shownPath(0), shownPath(1), shownPath(2)));
    }

    @Test
    public void groupsImagesByFolderWithTheNewestFolderShown() throws Exception {
        // a1 is the newest image overall, and a2 shares its folder, so that folder comes first.
        // Its paths run newest first.
        File a1 = save("PhotoEditor/", "a1.png", Color.RED, 300);
        File b = save("DCIM/PhotoEditor/", "b.png", Color.GREEN, 200);
        File a2 = save("PhotoEditor/", "a2.png", Color.BLUE, 100);
        open();
        assertEquals(3, fragment.folders.size());
        assertEquals(Arrays.asList(a1.getPath(), a2.getPath()), fragment.folders.get(0).getPaths());
        // There is one orientation entry for each image in the folder.
        assertEquals(2, fragment.folders.get(0).getOrientations().size());
        assertEquals(Arrays.asList(b.getPath()), fragment.folders.get(1).getPaths());
        assertEquals(2, fragment.folders.get(2).getItems().size());
        // The grid shows only folder 0, so it has two items, not all three saved images.
        assertEquals(2, grid().getAdapter().getItemCount());
    }

    @Test
    public void tapOpensThePreviewAndBackClosesItThenTheCollection() throws Exception {
        save("PhotoEditor/", "a.png", Color.RED, 300);
        save("PhotoEditor/", "b.png", Color.GREEN, 200);
        // The sideways JPEG is the oldest, so it sits at grid position 2, and its thumbnail there
        // must already show upright.
        save("PhotoEditor/", "c.jpg", Color.WHITE, 100);
        open();
        assertUpright(grid().findViewHolderForAdapterPosition(2).itemView);
        BackHandler preview = tap(1);
        assertTrue(preview.isShowing());
        // The preview opens on the tapped image, here b at index 1, which is solid green.
        assertEquals(1, pager(preview).getCurrentItem());
        ImageView image = (ImageView) page(preview).findViewById(R.id.imv_pager_item);
        assertEquals(Color.GREEN, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));

        preview.getView().findViewById(R.id.imb_fullscreen_back).performClick();
        idle();
        assertNull(PreviewLauncher.findPreview(activity));

        assertUpright(page(tap(2)).findViewById(R.id.imv_pager_item));
        // The first back press only closes the open preview. The collection asks to close on the
        // second.
        fragment.onBackPressed();
        idle();
        assertNull(PreviewLauncher.findPreview(activity));
        assertFalse(collectionClosed);
        fragment.onBackPressed();
        assertTrue(collectionClosed);
    }

    @Test
    public void shareSendsTheImageFile() throws Exception {
        File a = save("PhotoEditor/", "a.png", Color.RED, 300);
        save("PhotoEditor/", "b.png", Color.GREEN, 200);
        open();
        page(tap(0)).findViewById(R.id.imb_pager_share).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The shared stream is the file Uri of the image on page 0, which is a, the newest.
        assertEquals(Uri.fromFile(a), intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesTheMediaEntryAndPage() throws Exception {
        File a = save("PhotoEditor/", "a.png", Color.RED, 300);
        File b = save("PhotoEditor/", "b.png", Color.GREEN, 200);
        open();
        BackHandler preview = tap(0);
        // Cancelling keeps the file and both pages.
        delete(preview, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists());
        assertEquals(2, pager(preview).getAdapter().getCount());

        // Confirming removes the image from three places: the media store row whose _data matches
        // the path, the file itself, and its page.
        delete(preview, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{a.getPath()}, null).getCount());
        assertFalse(a.exists());
        assertEquals(1, pager(preview).getAdapter().getCount());
        // The remaining page is b, the green image.
        assertEquals(Color.GREEN, ((BitmapDrawable) ((ImageView) page(preview).findViewById(R.id.imv_pager_item)).getDrawable()).getBitmap().getPixel(5, 5));
    }

    @Test
    public void deleteFallsBackToTheAbsolutePath() throws Exception {
        // Storage reached through a link, as /sdcard is: the media store's paths are not canonical.
        Path link = tmp.getRoot().toPath().resolve("sdcard");
        // External storage now points at the link, so the saved paths go through it while the real
        // file sits in the linked folder.
        Files.createSymbolicLink(link, tmp.newFolder("storage").toPath());
        ShadowEnvironment.setExternalStorageDirectory(link);
        File a = save("PhotoEditor/", "a.png", Color.RED, 300);
        open();
        delete(tap(0), DialogInterface.BUTTON_POSITIVE);
        // The file is gone even though the path reaches it through the link.
        assertFalse(a.exists());
    }
}
