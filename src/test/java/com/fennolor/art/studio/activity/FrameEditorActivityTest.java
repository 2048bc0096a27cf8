/*
 * Drives FrameEditorActivity end to end under Robolectric with native graphics: each test writes a
 * synthetic PNG, starts the editor on it, clicks real views and idles the main looper after each
 * step. Results are checked on editor fields, on pixels drawn from editorView, or on files
 * returned by save, with near allowing 12 per channel. Work that does not finish within one idle
 * is polled in loops of sleep and idle with a fixed bound. The static controller holds the
 * activity built last, so a test can run lifecycle steps on it.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.crop.CropFragment;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.text.TextStickerFragment;
import com.fennolor.art.studio.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorActivityTest {
    /**
     * Opaque colours that differ by far more than 12 on each colour channel, so near never
     * mistakes one for the other.
     */
    static final int BLUE = 0xFF1565C0, ORANGE = 0xFFFF9800;
    /**
     * Overwritten by every start call; tests that start twice can drive only the second activity's
     * lifecycle.
     */
    static ActivityController<FrameEditorActivity> controller;

    /** A PNG photo: blue, or blue with an orange right half. */
    static String photo(int width, int height, boolean split) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        if (split)
            new Canvas(bitmap).drawRect(width / 2, 0, width, height, paint(ORANGE));
        // The file name comes from the size alone, so a later photo of the same size overwrites an
        // earlier one.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    static FrameEditorActivity start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameEditorActivity.class)
                .putExtra("selectedImagePath", path).putExtra("MAX_SIZE", MainActivity.MAX_SIZE);
        controller = Robolectric.buildActivity(FrameEditorActivity.class, intent).setup();
        // Idling runs work posted during setup before any assertion reads the activity.
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(FrameEditorActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void pick(FrameEditorActivity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // measure(0, 0) passes UNSPECIFIED specs, and the layout into a 1000x200 box makes the
        // adapter bind children; only positions that fit in that box get a view holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The editor view's pixel at the photo's point (x, y), in photo pixels. */
    static int shown(FrameEditorActivity activity, float x, float y) {
        // Draws editorView at the size of the screen and maps the photo point through frameMatrix
        // into view pixels, so the point must land inside the screen.
        Bitmap screen = Bitmap.createBitmap(activity.screenWidth, activity.screenHeight, Bitmap.Config.ARGB_8888);
        activity.editorView.draw(new Canvas(screen));
        float[] point = {x, y};
        activity.frameMatrix.mapPoints(point);
        return screen.getPixel((int) point[0], (int) point[1]);
    }

    static boolean near(int expected, int actual) {
        // Compares the four bytes (blue, green, red, alpha) one by one: 0xFF1565C0 against
        // 0xFF1A60C8 differs by 5, 5, 8 and 0, so it counts as near.
        for (int shift = 0; shift <= 24; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 12)
                return false;
        }
        return true;
    }

    static int count(Bitmap bitmap, int color) {
        int n = 0;
        // Samples every second pixel on both axes, so a count covers about a quarter of the area.
        for (int x = 0; x < bitmap.getWidth(); x += 2)
            for (int y = 0; y < bitmap.getHeight(); y += 2)
                if (near(color, bitmap.getPixel(x, y)))
                    n++;
        return n;
    }

    /** Presses save and returns the path the save screen is opened on. */
    static String save(FrameEditorActivity activity) throws InterruptedException {
        click(activity, R.id.button_save_pip_image);
        // Up to 400 rounds of 10 ms, idling each time, so work the save posts back to the main
        // looper can start the save screen.
        for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // getNextStartedActivity consumes the intent, so a second save in the same test waits for
        // a new one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("imagePath");
    }

    static void stopTracking(FrameEditorActivity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        // setProgress alone does not end a drag, so the activity's listener is called directly, as
        // it would be when a drag ends.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void opensThePhotoOrFinishesOnAFileThatIsNoImage() throws IOException {
        FrameEditorActivity activity = start(photo(400, 300, false));
        // The 400-pixel width is kept, so this photo is not scaled down on load.
        assertEquals(400, activity.sourceBitmap.getWidth());
        assertTrue(near(BLUE, shown(activity, 200, 150)));

        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
        // A zero-byte file cannot be decoded, so the editor must show the loading error and
        // finish.
        new FileOutputStream(text).close();
        FrameEditorActivity failed = start(text.getAbsolutePath());
        assertEquals(failed.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void framesClipThePhotoNoFrameRemovesItAndADownloadedPackIsListed() throws IOException {
        Bitmap gold = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        gold.eraseColor(0xFFFFC107);
        // A 90x90 gold PNG placed in the "/f/" folder for "Gold", so the editor lists it as a
        // downloaded pack; the pattern list is then expected to hold two entries.
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getDirectory(RuntimeEnvironment.getApplication(), "/f/", "Gold"), "g.png"))) {
            gold.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrameEditorActivity activity = start(photo(300, 400, false));
        RecyclerView packs = activity.findViewById(R.id.recyclerView_pattern);
        assertEquals(2, packs.getAdapter().getItemCount());

        pick(activity, R.id.recyclerView_pattern, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.color_container).getVisibility());
        // Colour position 1 selects frame 0, and position 0 further down clears the frame to -1.
        pick(activity, R.id.recyclerView_color, 1);
        assertEquals(0, activity.frameIndex);
        Bitmap screen = Bitmap.createBitmap(activity.screenWidth, activity.screenHeight, Bitmap.Config.ARGB_8888);
        activity.editorView.draw(new Canvas(screen));
        // the frame's border, its centre, and just above it, where the taller photo is clipped off
        float[] frame = {2, activity.frameBitmap.getHeight() / 2f, activity.frameBitmap.getWidth() / 2f, activity.frameBitmap.getHeight() / 2f, activity.frameBitmap.getWidth() / 2f, -4};
        activity.displayMatrix.mapPoints(frame);
        assertTrue(near(activity.frameBitmap.getPixel(2, activity.frameBitmap.getHeight() / 2), screen.getPixel((int) frame[0], (int) frame[1])));
        assertTrue(near(BLUE, screen.getPixel((int) frame[2], (int) frame[3])));
        // Alpha 0 means nothing is drawn above the frame, so the photo is clipped to it.
        assertEquals(0, Color.alpha(screen.getPixel((int) frame[4], (int) frame[5])));

        pick(activity, R.id.recyclerView_color, 0);
        assertEquals(-1, activity.frameIndex);

        click(activity, R.id.hide_color_container);
        pick(activity, R.id.recyclerView_pattern, 1);
        pick(activity, R.id.recyclerView_color, 1);
        // (45, 45) is the centre of the 90x90 gold image, so the frame now comes from the
        // downloaded pack.
        assertEquals(0xFFFFC107, activity.frameBitmap.getPixel(45, 45));
    }

    @Test
    public void toolsTurnFlipAndResetThePhotoAndCropCutsIt() throws Exception {
        FrameEditorActivity activity = start(photo(400, 300, true));
        // A copy, because the tools below change frameMatrix in place.
        Matrix fitted = new Matrix(activity.frameMatrix);
        click(activity, R.id.button_straighten_rotate_right);
        assertEquals(-90, activity.editorView.getRotation(activity.frameMatrix), 0);
        assertTrue(near(ORANGE, shown(activity, 300, 150)));
        Bitmap turned = BitmapFactory.decodeFile(save(activity));
        // After one right turn the 400x300 photo saves as portrait with blue on top and the orange
        // right half along the bottom; w and h sit 3 pixels in from the edges so edge blending
        // does not skew the checks.
        assertTrue(turned.getHeight() > turned.getWidth());
        int w = turned.getWidth() - 3, h = turned.getHeight() - 3;
        assertTrue(near(BLUE, turned.getPixel(2, 2)) && near(BLUE, turned.getPixel(w, 2)));
        assertTrue(near(ORANGE, turned.getPixel(2, h)) && near(ORANGE, turned.getPixel(w, h)));
        click(activity, R.id.button_straighten_rotate_left);
        assertEquals(0, activity.editorView.getRotation(activity.frameMatrix), 0);
        click(activity, R.id.button_straighten_flip_horizontal);
        // Mirroring a 400-wide photo about x 200 sends photo x 100 to the screen spot where x 300
        // was before the flip.
        float[] point = {100, 150};
        activity.frameMatrix.mapPoints(point);
        float[] before = {300, 150};
        fitted.mapPoints(before);
        assertEquals(before[0], point[0], 0.5f);
        click(activity, R.id.button_straighten_flip_vertical);
        // After both flips, centring must return the exact fitted matrix.
        click(activity, R.id.nocrop_center);
        assertEquals(fitted, activity.frameMatrix);

        click(activity, R.id.button_pip_crop);
        CropFragment crop = (CropFragment) activity.getSupportFragmentManager().findFragmentByTag("crop_fragment");
        // After button2 the crop is expected to be square: 300x300 from the 400x300 photo.
        crop.getView().findViewById(R.id.button2).performClick();
        // back from the background: still one crop view, still square
        controller.pause().stop().restart().resume();
        assertEquals(1, ((ViewGroup) crop.getView().findViewById(R.id.crop_view_container)).getChildCount());
        crop.getView().findViewById(R.id.button_ok).performClick();
        idle();
        assertEquals(300, activity.sourceBitmap.getWidth());
        assertEquals(300, activity.sourceBitmap.getHeight());
        // The centred square spans photo x 50 to 350, so crop x 40 is photo x 90 (blue) and crop x
        // 260 is photo x 310 (orange).
        assertTrue(near(BLUE, activity.sourceBitmap.getPixel(40, 150)));
        assertTrue(near(ORANGE, activity.sourceBitmap.getPixel(260, 150)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
    }

    @Test
    public void slidersFadeThePhotoAndFrameAndBlurThePhoto() throws IOException {
        FrameEditorActivity activity = start(photo(400, 300, true));
        stopTracking(activity, R.id.skb_pip_foreground, 100);
        // Foreground progress 100 must give the drawn photo an alpha of about 100, within 2.
        assertEquals(100, Color.alpha(shown(activity, 100, 150)), 2);
        stopTracking(activity, R.id.skb_pip_background, 40);
        assertEquals(40, activity.editorView.overlayPaint.getAlpha());

        stopTracking(activity, R.id.pip_blur_seek_bar, 60);
        // Progress 60 shows "15" and progress 100 below gives radius 25; both fit progress × 25 /
        // 100.
        assertEquals("15", ((TextView) activity.findViewById(R.id.pip_blur_text_view)).getText().toString());
        // x 200 is the blue/orange boundary, so blur must mix it into neither colour, while x 20
        // lies far enough from it to stay blue.
        int edge = activity.filteredBitmap.getPixel(200, 150);
        assertFalse(near(BLUE, edge) || near(ORANGE, edge));
        assertTrue(near(BLUE, activity.filteredBitmap.getPixel(20, 150)));
        click(activity, R.id.button_pip_crop);
        CropFragment crop = (CropFragment) activity.getSupportFragmentManager().findFragmentByTag("crop_fragment");
        crop.getView().findViewById(R.id.button2).performClick();
        crop.getView().findViewById(R.id.button_ok).performClick();
        idle();
        // x 170 of the centred 300x300 crop is x 220 of the photo: orange, past the blurred edge
        assertTrue(near(ORANGE, shown(activity, 170, 150) | 0xFF000000));
        stopTracking(activity, R.id.pip_blur_seek_bar, 100);
        assertEquals(25, activity.editorView.blurRadius);
    }

    @Test
    public void stickersTextAndEffectsReachThePhotoAndTheSavedImage() throws Exception {
        FrameEditorActivity activity = start(photo(400, 300, false));
        Bitmap plain = BitmapFactory.decodeFile(save(activity));
        // The photo is scaled on save so that one side is 1280 pixels.
        assertTrue(plain.getWidth() == 1280 || plain.getHeight() == 1280);

        click(activity, R.id.button_pip_sticker);
        RecyclerView grid = activity.findViewById(R.id.rcv_fragment_sticker_frame_pager);
        grid.getChildAt(0).performClick();
        StickerView sticker = (StickerView) activity.stickerContainer.getChildAt(0);
        // The centre pixel of the sticker image becomes the colour searched for in the saved
        // files.
        int stickerColor = sticker.image.getPixel(sticker.image.getWidth() / 2, sticker.image.getHeight() / 2);

        click(activity, R.id.button_pip_text);
        TextStickerFragment text = (TextStickerFragment) activity.getSupportFragmentManager().findFragmentById(activity.containerId);
        ((TextView) text.getView().findViewById(R.id.text_lib_edittext)).setText("Hello");
        text.getView().findViewById(R.id.text_lib_ok).performClick();
        idle();
        assertEquals(2, activity.stickerContainer.getChildCount());

        click(activity, R.id.button_pip_adj);
        click(activity, R.id.button_texture);
        pick(activity, R.id.texture_RecyclerView, 1);
        // Up to 300 rounds, pressing apply each time, until the texture has produced
        // filteredBitmap.
        for (int i = 0; i < 300 && activity.filteredBitmap == null; i++) {
            Thread.sleep(10);
            click(activity, R.id.button_apply_filter);
        }
        // An exact comparison: any change to the pixel at (200, 40) passes.
        assertNotEquals(BLUE, shown(activity, 200, 40));

        Bitmap saved = BitmapFactory.decodeFile(save(activity));
        // The plain save has no sampled pixel of the sticker colour, so the more than 20 found
        // later must come from the sticker.
        assertEquals(0, count(plain, stickerColor));
        assertTrue(count(saved, stickerColor) > 20);
        assertTrue(count(saved, Color.WHITE) > count(plain, Color.WHITE) + 20);
        // With the texture applied, fewer than half as many samples stay near BLUE.
        assertTrue(count(saved, BLUE) < count(plain, BLUE) / 2);
    }

    @Test
    public void saveWritesJpegOrFadedPngAndTheSaveScreenShowsAndSharesIt() throws Exception {
        FrameEditorActivity activity = start(photo(400, 300, false));
        String jpeg = save(activity);
        // With full opacity the save is a JPEG under a /PhotoEditor/ folder; once the foreground
        // is faded it becomes a PNG.
        assertTrue(jpeg.contains("/PhotoEditor/") && jpeg.endsWith(".jpg"));
        stopTracking(activity, R.id.skb_pip_foreground, 100);
        String png = save(activity);
        assertTrue(png.endsWith(".png"));
        // A 400x300 photo saved with its longer side at 1280 is 1280x960, so (640, 480) is its
        // centre.
        assertEquals(100, Color.alpha(BitmapFactory.decodeFile(png).getPixel(640, 480)), 2);

        Intent intent = new Intent(activity, SaveActivity.class).putExtra("imagePath", png).putExtra("twitter_message", "#PhotoEditor ");
        SaveActivity screen = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.imv_save_image)).getDrawable());
        screen.findViewById(R.id.button_save_share).performClick();
        // The share click starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent
        // carrying the file and the text.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(png, ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("#PhotoEditor ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSaveThatCannotBeWrittenShowsAnErrorAndOpensNothing() throws Exception {
        FrameEditorActivity activity = start(photo(400, 300, false));
        // a file where the folder should be
        new File(Environment.getExternalStorageDirectory(), "PhotoEditor").createNewFile();
        click(activity, R.id.button_save_pip_image);
        String error = activity.getString(R.string.save_image_lib_save_error_message);
        // Waits up to about 4 seconds for the save error toast; no activity may be started after
        // it.
        for (int i = 0; i < 400 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the exit dialog with back and presses one of its buttons. */
    static void exitDialog(FrameEditorActivity activity, int button) {
        activity.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void backClosesCropTextEffectsPanelAndSelectionBeforeTheExitDialog() throws Exception {
        FrameEditorActivity activity = start(photo(400, 300, false));
        click(activity, R.id.button_pip_crop);
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));

        click(activity, R.id.button_pip_text);
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(activity.containerId));

        click(activity, R.id.button_pip_adj);
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT").isHidden());

        click(activity, R.id.button_pip_layout);
        // Opening the layout panel shows flipper child 1; back returns to child 6.
        assertEquals(1, activity.viewFlipper.getDisplayedChild());
        activity.onBackPressed();
        assertEquals(6, activity.viewFlipper.getDisplayedChild());

        activity.onStickerSelected(new com.fennolor.art.studio.model.StickerItem(R.drawable.sticker_dots_1), 0);
        StickerView sticker = (StickerView) activity.stickerContainer.getChildAt(0);
        sticker.setStickerSelected(true);
        activity.onBackPressed();
        assertFalse(sticker.isStickerSelected());

        // NEGATIVE keeps the editor open and NEUTRAL finishes it; POSITIVE, on the second
        // activity, saves first and finishes once the save toast has been shown.
        exitDialog(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        exitDialog(activity, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());

        FrameEditorActivity saving = start(photo(400, 300, false));
        saving.onBackPressed();
        exitDialog(saving, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 400 && !saving.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(saving.isFinishing());
        assertEquals(saving.getString(R.string.save_image_message, "/PhotoEditor/"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoFitsTheScreenWithoutAFrameAndCoversTheFrameWithOne() throws IOException {
        // A landscape 400x300 and a tall 300x900 photo: without a frame each stays within the
        // screen width and is centred horizontally.
        for (String path : new String[]{photo(400, 300, false), photo(300, 900, false)}) {
            FrameEditorActivity activity = start(path);
            float[] corners = {0, 0, activity.sourceBitmap.getWidth(), activity.sourceBitmap.getHeight()};
            activity.frameMatrix.mapPoints(corners);
            assertTrue(corners[0] >= -0.5f && corners[2] <= activity.screenWidth + 0.5f);
            assertTrue(corners[2] - corners[0] > activity.screenWidth - 1 || corners[3] - corners[1] > 200);
            assertEquals(activity.screenWidth / 2f, (corners[0] + corners[2]) / 2, 1);

            pick(activity, R.id.recyclerView_pattern, 0);
            pick(activity, R.id.recyclerView_color, 1);
            float[] photo = {0, 0, activity.sourceBitmap.getWidth(), activity.sourceBitmap.getHeight()};
            activity.frameMatrix.mapPoints(photo);
            float[] frame = {0, 0, activity.frameBitmap.getWidth(), activity.frameBitmap.getHeight()};
            activity.displayMatrix.mapPoints(frame);
            // With a frame the photo must cover the frame's bounds; equal sums of opposite edges
            // mean both share one centre.
            assertTrue(photo[0] <= frame[0] + 0.5f && photo[1] <= frame[1] + 0.5f);
            assertTrue(photo[2] >= frame[2] - 0.5f && photo[3] >= frame[3] - 0.5f);
            assertEquals(frame[0] + frame[2], photo[0] + photo[2], 1);
            assertEquals(frame[1] + frame[3], photo[1] + photo[3], 1);
        }
    }

    static MotionEvent twoFingers(int action, float x2, float y2) {
        // Pointer 0 stays at (160, 230); only pointer 1 moves, with ids 0 and 1 and x and y
        // precision 1.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 160;
        coords[0].y = 230;
        coords[1].x = x2;
        coords[1].y = y2;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerRotationSnapsToTheRightAngleWithinFourDegrees() throws IOException {
        FrameEditorActivity activity = start(photo(400, 300, false));
        // Pointer 1 starts at (260, 230), so the line is at 0°; at -80° the turn is 80 and stays
        // free, at -88° it is 88 and snaps to 90 with guides, and at +88° it is -88 and snaps to
        // -90.
        double near = Math.toRadians(-88), far = Math.toRadians(-80);
        // The pointer index 1 is shifted into the action, as for a second finger going down.
        activity.editorView.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 260, 230));
        activity.editorView.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 160 + 100 * (float) Math.cos(far), 230 + 100 * (float) Math.sin(far)));
        assertEquals(80, activity.editorView.getRotation(activity.frameMatrix), 0);
        assertFalse(activity.editorView.showGuides);
        activity.editorView.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 160 + 100 * (float) Math.cos(near), 230 + 100 * (float) Math.sin(near)));
        assertEquals(90, activity.editorView.getRotation(activity.frameMatrix), 0);
        assertTrue(activity.editorView.showGuides);
        activity.editorView.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 160 + 100 * (float) Math.cos(-near), 230 + 100 * (float) Math.sin(-near)));
        assertEquals(-90, activity.editorView.getRotation(activity.frameMatrix), 0);
    }
}
