/*
 * Tests the archive unpacking task and the progress dialog of the model downloader. unpack runs
 * DownloadTask on a local zip, with a cancel flag that is either set or clear. It then waits,
 * using a polling helper from ShopActivityTest, until the listener has recorded either a file list
 * or "failure". The progress test serves the temp folder through a stub server. It then pumps the
 * main looper one task at a time, so the dialog's progress can be sampled between updates.
 */
package com.fennolor.art.studio.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.fennolor.art.studio.activity.ShopActivityTest;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.*;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Random, so incompressible, entries. */
    private static File zip(File file, int size, String... names) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            byte[] bytes = new byte[size];
            // Seeding every entry with 1 makes all entries identical and repeatable from run to
            // run.
            new Random(1).nextBytes(bytes);
            out.putNextEntry(new ZipEntry(name));
            out.write(bytes);
        }
        out.close();
        return file;
    }

    private static Object unpack(File archive, boolean cancel) throws Exception {
        List<Object> result = new ArrayList<>();
        DownloadTask task = new DownloadTask();
        // When cancel is true, the flag is already set before execute, so the task sees the
        // cancellation from its start.
        task.setCancelFlag(new AtomicBoolean(cancel));
        task.setResultListener(new DownloadTask.ResultListener() {
            @Override
            public void onComplete(List<String> files) {
                result.add(files);
            }

            @Override
            public void onFailure() {
                result.add("failure");
            }
        });
        // The folder and the file name are passed as separate strings, so the folder is given with
        // a trailing separator.
        task.execute("unused", archive.getParent() + File.separator, archive.getName());
        // Blocks until a callback has added something; result.get(0) is the first outcome
        // reported.
        ShopActivityTest.waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void unpacksIntoTheArchiveFolderUnlessCancelledOrBroken() throws Exception {
        File dir = tmp.newFolder("a");
        File archive = zip(new File(dir, "Pack.io"), 10, "1.png", "sub/2.png");
        // The entry "sub/2.png" is expected at dir/2.png, so paths are flattened into the
        // archive's folder; after a successful unpack the archive itself is removed.
        assertEquals(Arrays.asList(new File(dir, "1.png").getPath(), new File(dir, "2.png").getPath()), unpack(archive, false));
        assertTrue(new File(dir, "2.png").isFile());
        assertFalse(archive.exists());

        File cancelled = zip(new File(tmp.newFolder("b"), "Pack.io"), 10, "1.png");
        // A set cancel flag ends in onFailure, and no entry is written.
        assertEquals("failure", unpack(cancelled, true));
        assertFalse(new File(cancelled.getParent(), "1.png").exists());

        File broken = new File(tmp.newFolder("c"), "Pack.io");
        // Plain text that is not a zip archive must end in onFailure rather than in an empty file
        // list.
        new FileOutputStream(broken).write("Not Found".getBytes());
        assertEquals("failure", unpack(broken, false));
    }

    @Test
    public void progressShowsThePercentOfTheArchiveReceived() throws Exception {
        // 20000 random bytes, so the transfer spans several progress updates.
        zip(new File(tmp.getRoot(), "big.zip"), 20000, "1.png");
        StubServer server = ShopActivityTest.serve(tmp.getRoot());
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        List<List<String>> done = new ArrayList<>();
        new ModelDownloader(activity).download(activity, "none.png", "big.zip", "Big", "Big", new ModelDownloader.DownloadCallback() {
            @Override
            public void onSuccess(List<String> files) {
                done.add(files);
            }

            @Override
            public void onFailure() {
            }
        }, false);
        // The downloader is expected to have shown its ProgressDialog before returning.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        boolean between = false;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop runs at most 3000 rounds. While the looper is idle, the background transfer is
        // still running, so the loop sleeps 5 ms; otherwise it runs a single posted task and
        // samples the dialog right after it.
        for (int i = 0; i < 3000 && done.isEmpty(); i++) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
                // Records any value strictly between 0 and 100, which proves that progress was
                // shown partway through and not only at the end.
                between |= dialog.getProgress() > 0 && dialog.getProgress() < 100;
            }
        }
        // The server is stopped before the assertions, so a failing assertion does not leave it
        // running.
        server.stop();
        assertEquals(1, done.size());
        assertTrue(between);
        assertEquals(100, dialog.getProgress());
    }
}
