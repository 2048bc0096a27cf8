/*
 * Drives the text-sticker workflow through a small host activity that calls FontNames the way the
 * editor does. Adding a sticker opens a TextStickerFragment in the FRAGMENTS container, and OK
 * turns its content into a TextStickerView in the sticker container. Back first closes the editor,
 * then clears the selection, and only then finishes the activity. The tests idle the main looper
 * after each step so fragment transactions commit. Native graphics make the pixel checks real, and
 * saved state is sent through a Parcel to check that stickers and an open edit survive recreation.
 */
package com.fennolor.art.studio.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;

import cas.chinese.tattoo.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontNamesTest {

    /** Calls FontNames as FrameEditorActivity does. */
    public static class Host extends FragmentActivity {
        /**
         * View ids for the two containers. FRAGMENTS is the container id that FontNames is given
         * for the editing fragment.
         */
        static final int STICKERS = 1, FRAGMENTS = 2;
        FontNames stickerManager;
        FrameLayout stickerContainer;

        @Override
        protected void onCreate(Bundle instance) {
            super.onCreate(instance);
            FrameLayout root = new FrameLayout(this);
            stickerContainer = new FrameLayout(this);
            stickerContainer.setId(STICKERS);
            root.addView(stickerContainer);
            FrameLayout fragments = new FrameLayout(this);
            fragments.setId(FRAGMENTS);
            root.addView(fragments);
            setContentView(root);
            stickerManager = new FontNames();
            // Only on recreation: a fresh launch has nothing to restore. onRestoreInstanceState
            // later calls restoreState with the same bundle.
            if (instance != null)
                stickerManager.restoreStickers(this, stickerContainer, FRAGMENTS);
        }

        @Override
        public void onSaveInstanceState(Bundle instance) {
            // Writes the sticker state into the same bundle that super fills.
            stickerManager.saveState(instance, stickerContainer, null);
            super.onSaveInstanceState(instance);
        }

        @Override
        public void onRestoreInstanceState(Bundle instance) {
            super.onRestoreInstanceState(instance);
            stickerManager.restoreState(this, instance, stickerContainer, FRAGMENTS, null);
        }

        @Override
        public void onBackPressed() {
            // Back is consumed by the first of these calls that returns true, in this order: the
            // open editor, a dialog, then a sticker selection. The empty branches only stop the
            // chain, and the activity finishes only when none of them applies.
            if (stickerManager.handleBack(this)) {
            } else if (stickerManager.closeDialog(this)) {
            } else if (FontNames.hasSelection(stickerContainer)) {
            } else {
                super.onBackPressed();
            }
        }
    }

    private static void idle() {
        // Runs only the tasks due now, without moving fake time, which is enough for pending
        // fragment commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextStickerFragment fragment(Host host) {
        idle();
        // Looks the editor up by FontNames.TAG, so null means the editor is closed.
        return (TextStickerFragment) host.getSupportFragmentManager().findFragmentByTag(FontNames.TAG);
    }

    private static TextStickerFragment open(Host host) {
        host.stickerManager.addTextSticker(host, host.stickerContainer, Host.FRAGMENTS);
        return fragment(host);
    }

    private static void click(TextStickerFragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    private static void pick(TextStickerFragment f, int gridId, int position) {
        GridView grid = (GridView) f.getView().findViewById(gridId);
        // Passes a null view, so only the position and id reach the grid's item listener.
        grid.performItemClick(null, position, position);
    }

    private static TextStickerView sticker(Host host, int index) {
        return (TextStickerView) host.stickerContainer.getChildAt(index);
    }

    /** Writes text, picks font 1, opacity 128 then red, background opacity 200 then blue, centre; OK. */
    private static void write(Host host, String text) {
        TextStickerFragment f = open(host);
        f.editText.setText(text);
        click(f, R.id.text_lib_font);
        // Font position 1 is expected to resolve to DejaVuSerif.ttf.
        pick(f, R.id.gridview_font, 1);
        click(f, R.id.text_lib_color);
        ((SeekBar) f.getView().findViewById(R.id.seekbar_text_color_opacity)).setProgress(128);
        // assertStyled expects argb(128, 255, 0, 0), so the opacity set just before is kept when
        // colour 2 is picked after it.
        pick(f, R.id.gridViewColor, 2);
        click(f, R.id.text_lib_bg_color);
        ((SeekBar) f.getView().findViewById(R.id.seekbar_text_background_color_opacity)).setProgress(200);
        // The same pattern applies to the background: opacity 200 followed by colour 6 is expected
        // to give argb(200, 0, 0, 255).
        pick(f, R.id.gridViewBackgroundColor, 6);
        // A single click from the fresh editor's alignment gives CENTER, the first step of the
        // cycle checked in the last test.
        click(f, R.id.text_lib_align);
        click(f, R.id.text_lib_ok);
        idle();
    }

    private static void assertStyled(TextStickerData data, String text) {
        assertEquals(text, data.text);
        // The stored font name, the colours with their alpha and the alignment must match every
        // choice made in write.
        assertEquals("DejaVuSerif.ttf", data.getFontName());
        assertEquals(Color.argb(128, 255, 0, 0), data.paint.getColor());
        assertEquals(Color.argb(200, 0, 0, 255), data.getBackgroundColor());
        assertEquals(Paint.Align.CENTER, data.paint.getTextAlign());
    }

    @Test
    public void okPutsTheStyledTextOnThePhoto() {
        Host host = Robolectric.setupActivity(Host.class);
        write(host, "Hello");

        // OK closes the editor.
        assertNull(fragment(host));
        assertEquals(1, host.stickerContainer.getChildCount());
        TextStickerData data = sticker(host, 0).getTextData();
        assertStyled(data, "Hello");

        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        // Renders the sticker into a 1000x1000 bitmap, with the sticker's own x and y marking
        // where the background starts.
        FontNames.drawText(new Canvas(bitmap), data, 1000);
        // The pixel one step inside the sticker's origin must be the background colour, still
        // carrying its 200 alpha.
        assertEquals(Color.argb(200, 0, 0, 255), bitmap.getPixel((int) data.x + 1, (int) data.y + 1));
        int red = 0;
        for (int x = (int) data.x; x < data.x + 300; x++)
            for (int y = (int) data.y; y < data.y + 100; y++)
                if (Color.red(bitmap.getPixel(x, y)) > 100) red++;
        assertTrue(red > 20);
    }

    @Test
    public void okWithoutTextShowsTheToastAndAddsNothing() {
        Host host = Robolectric.setupActivity(Host.class);
        TextStickerFragment f = open(host);
        click(f, R.id.text_lib_ok);
        assertEquals("Please enter a text", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record means the second assertion can only pass on a new toast.
        ShadowToast.reset();
        f.editText.setText("preview text");
        // The string "preview text" is rejected just as empty input is: the toast appears again,
        // nothing is added and the editor stays open.
        click(f, R.id.text_lib_ok);
        idle();
        assertEquals("Please enter a text", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.stickerContainer.getChildCount());
        assertTrue(fragment(host) != null);
    }

    @Test
    public void tapOpensTheStickerForEditingAndBackClosesThenDeselects() {
        Host host = Robolectric.setupActivity(Host.class);
        write(host, "Hello");
        TextStickerView view = sticker(host, 0);
        TextStickerData data = view.getTextData();
        RectF bounds = view.getContentBounds();
        // Two down/up taps at the centre of the content; after them the editor is open and holds
        // this sticker's data.
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
        }
        TextStickerFragment f = fragment(host);
        assertEquals("Hello", f.editText.getText().toString());
        assertEquals(Color.argb(128, 255, 0, 0), f.editText.getCurrentTextColor());
        assertEquals(Gravity.CENTER, f.editText.getGravity());
        assertStyled(f.textData, "Hello");

        f.editText.setText("Changed");
        // Back with the editor open throws away the typed "Changed": the sticker keeps "Hello" and
        // stays selected.
        host.onBackPressed();
        assertNull(fragment(host));
        assertEquals("Hello", view.getTextData().text);
        assertTrue(view.isStickerSelected());
        host.onBackPressed();
        // The second back only deselects the sticker; the third, with nothing left to close,
        // finishes the activity.
        assertTrue(!view.isStickerSelected() && !host.isFinishing());
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void stickersSurviveRecreationThroughAParcelAndAnOpenEditStillApplies() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        write(controller.get(), "Hello");
        write(controller.get(), "World");
        // Opens the editor on sticker 0 ("Hello") before saving, so the saved state includes an
        // edit in progress.
        controller.get().stickerManager.openFragment(controller.get(), controller.get().stickerContainer, Host.FRAGMENTS, 0);
        idle();

        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle into a Parcel and reading it back forces every stored value to be
        // truly parceled, as in a real process restart. setDataPosition(0) rewinds the parcel
        // before it is read.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        state = Bundle.CREATOR.createFromParcel(parcel);
        // A class loader is needed for custom Parcelable entries to unmarshal.
        state.setClassLoader(Host.class.getClassLoader());
        // setup(state) passes the bundle to both onCreate and onRestoreInstanceState.
        Host host = Robolectric.buildActivity(Host.class).setup(state).get();
        assertEquals(2, host.stickerContainer.getChildCount());
        assertStyled(sticker(host, 1).getTextData(), "World");
        TextStickerFragment f = fragment(host);
        assertStyled(f.textData, "Hello");
        f.editText.setText("Again");
        click(f, R.id.text_lib_ok);
        idle();
        // There are still two children, so OK on the restored edit changed sticker 0 in place
        // rather than adding a new sticker.
        assertEquals(2, host.stickerContainer.getChildCount());
        assertStyled(sticker(host, 0).getTextData(), "Again");
    }

    @Test
    public void alignmentCyclesAndOpacityIgnoresValuesOutsideItsBounds() {
        Host host = Robolectric.setupActivity(Host.class);
        TextStickerFragment f = open(host);
        // Starting from the fresh editor, each click moves through CENTER, RIGHT, LEFT and back to
        // CENTER, and the EditText's horizontal gravity follows the same cycle.
        Paint.Align[] expected = {Paint.Align.CENTER, Paint.Align.RIGHT, Paint.Align.LEFT, Paint.Align.CENTER};
        int[] gravity = {Gravity.CENTER_HORIZONTAL, Gravity.RIGHT, Gravity.LEFT, Gravity.CENTER_HORIZONTAL};
        for (int i = 0; i < 4; i++) {
            click(f, R.id.text_lib_align);
            assertEquals(expected[i], f.textData.paint.getTextAlign());
            // The mask strips the vertical bits, so only the horizontal gravity is compared.
            assertEquals(gravity[i], f.editText.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }
        SeekBar text = (SeekBar) f.getView().findViewById(R.id.seekbar_text_color_opacity);
        SeekBar background = (SeekBar) f.getView().findViewById(R.id.seekbar_text_background_color_opacity);
        // The listener is called directly with 256 and -1, values outside what the bars allow.
        // These must be ignored, leaving 90 and 70 in place.
        f.opacityListener.onProgressChanged(text, 90, true);
        f.opacityListener.onProgressChanged(text, 256, true);
        f.opacityListener.onProgressChanged(background, 70, true);
        f.opacityListener.onProgressChanged(background, -1, true);
        assertEquals(90, f.textData.paint.getAlpha());
        assertEquals(70, f.textData.getBackgroundAlpha());
        pick(f, R.id.gridViewBackgroundColor, 0);
        // Background colour position 0 is transparent, even with the 70 alpha set earlier.
        assertEquals(Color.TRANSPARENT, f.textData.getBackgroundColor());
    }
}
