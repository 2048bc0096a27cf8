/*
 * Unzips an archive into the folder params[1], where params[2] names the archive and params[0] is
 * not read. Each file is written flat into the folder under its entry's last name segment, and
 * directory entries are skipped. A read error, cancellation, or an archive with no files yields
 * null, which onPostExecute turns into onFailure. Otherwise the archive is deleted and onComplete
 * gets the files' absolute paths.
 */
package com.fennolor.art.studio.download;

import com.fennolor.art.studio.task.BackgroundTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded zip archive into its folder and deletes the archive. Params: server url,
 * folder, archive name. Reports the unpacked files, or a failure when the archive is broken or the
 * cancel flag is set.
 */
public class DownloadTask extends BackgroundTask<String, Void, List<String>> {
    /**
     * setCancelFlag swaps in a caller's flag. The flag is read before each entry and once more
     * after the loop.
     */
    private AtomicBoolean cancelFlag = new AtomicBoolean(false);
    private ResultListener resultListener;

    public interface ResultListener {
        void onComplete(List<String> files);

        void onFailure();
    }

    public void setCancelFlag(AtomicBoolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected List<String> doInBackground(String... params) {
        File archive = new File(params[1], params[2]);
        List<String> files = new ArrayList<>();
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (cancelFlag.get()) {
                        return null;
                    }
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Only the last segment is kept, so "a/b.png" becomes folder/b.png, and a
                    // later entry with the same last segment overwrites the earlier file.
                    File file = new File(params[1], new File(entry.getName()).getName());
                    copy(zip, file);
                    files.add(file.getAbsolutePath());
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            return null;
        }
        // An archive holding only directories gives an empty list; this counts as a failure and
        // leaves the archive in place.
        if (files.isEmpty() || cancelFlag.get()) {
            return null;
        }
        archive.delete();
        return files;
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    @Override
    protected void onPostExecute(List<String> files) {
        if (resultListener == null) {
            return;
        }
        if (files == null) {
            resultListener.onFailure();
        } else {
            resultListener.onComplete(files);
        }
    }
}
