/*
 * Boots the app under Robolectric with native graphics, saves PNG screenshots of the main screen,
 * the optional editor and the collection screen, and prints progress to standard output. It starts
 * a StubServer over the stubs/server folder and stores that server's URL in the default
 * preferences. It registers MediaProvider, starts MainActivity, and then polls until
 * StickerRepository.data is set or the wait runs out. When a photo path is supplied as a system
 * property, the test feeds that file into the pick result so that FrameEditorActivity opens. Every
 * step idles the main looper, because callbacks and clicks post their work there.
 */
package com.fennolor.art.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import cas.chinese.tattoo.photo.editor.R;

import com.android.providers.media.MediaProvider;
import com.fennolor.art.studio.activity.FrameEditorActivity;
import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.config.ConfigManager;
import com.fennolor.art.studio.util.StickerRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import server.StubServer;

/**
 * The start harness (not part of the test run): boots MainActivity under Robolectric with the
 * stand-in server and media store, opens the editor on -Dphoto=PATH when given, and writes a PNG
 * of each screen to target/screens/. Run: mvn -B test -Dtest=StartApp -Dphoto=PATH
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File("stubs/server"));
        // The URL is committed before the activity is built, so code that runs during its setup
        // already reads the local server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ConfigManager.KEY_SERVER_URL, server.getUrl()).commit();
        // Registers MediaProvider under the "media" authority, so queries made during the run
        // reach a provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At most 100 rounds of 50 ms, about five seconds; each round idles the main looper so
        // queued response callbacks can run, and the loop ends as soon as the catalog is set.
        for (int i = 0; i < 100 && StickerRepository.data == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("catalog loaded: " + (StickerRepository.data != null));
        shot(main, "main");

        String photo = System.getProperty("photo");
        if (photo != null) {
            main.findViewById(R.id.button_main_edit_photo).performClick();
            // The edit button is expected to start an activity for a result; the file Uri is then
            // delivered as the result with RESULT_OK, as if the user had picked it.
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
            // The intent the result handler started is reused to build the editor, so its extras
            // reach FrameEditorActivity unchanged.
            Intent editor = shadowOf(main).getNextStartedActivity();
            FrameEditorActivity activity = Robolectric.buildActivity(FrameEditorActivity.class, editor).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            shot(activity, "editor");
        }

        main.findViewById(R.id.button_main_collection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shot(main, "collection");
        server.stop();
    }

    /**
     * Nothing lays out a real window here, so the decor view is measured with EXACTLY specs and
     * laid out at the display size before it is drawn into an ARGB_8888 bitmap; mkdirs creates
     * target/screens when it is missing, and PNG ignores the quality of 100.
     */
    static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
