/*
 * Downloads a material pack with a progress dialog: one request saves a small marker file, a
 * second saves the archive to a temp file, and a DownloadTask then extracts it into the archive's
 * folder. The dialog's cancel button and the task share one AtomicBoolean, so the task can tell a
 * user cancel from a real failure. Results reach the caller through DownloadCallback, with a
 * toast, and the dialog is dismissed on every path that ends the download.
 */
package com.fennolor.art.studio.download;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import cas.chinese.tattoo.photo.editor.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.fennolor.art.studio.config.ConfigManager;
import com.fennolor.art.studio.dialog.ProgressDialog2;
import com.fennolor.art.studio.url.UrlUtils;
import com.fennolor.art.studio.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ModelDownloader {//封装了下载的逻辑（两种素材下载的逻辑是一致的）
    /**
     * Used for the temp file path and the success toast, while download's own context parameter
     * serves the dialog, the requests, the marker path and the failure toasts.
     */
    private Context context;

    public ModelDownloader(Context context) {
        this.context = context;
    }

    public interface DownloadCallback {
        void onSuccess(List<String> files);

        void onFailure();
    }
    /**
     * fileNameUrl is saved into the marker file, parentUrl into the archive, and url names the
     * pack; if the temp file cannot be placed, the method returns with no dialog and no callback.
     */
    public void download(final Context context, String fileNameUrl, String parentUrl, String title, final String url , final DownloadCallback callback ,boolean isFrame ) {
        String type;
        // "/f/" or "/s/" chooses the subfolder for both the temp archive and the thumbnail file.
        if(isFrame)
            type = "/f/";
        else type = "/s/";
        // With isFrame true and url "p1", the name is "p1.io" and the path argument is "/f/p1".
        final File tmpFile = FileUtils.getFile(url + ".io", this.context, type + url, "");
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        if (tmpFile != null && tmpFile.getParentFile().isDirectory()) {
            final File thumbnailFile = FileUtils.getFile(UrlUtils.getUrl(url) + ".dat", context, type, "");
            final ProgressDialog2 progressDialog = new ProgressDialog2(context);
            progressDialog.setTitle(title);
            progressDialog.setProgress(0);
            progressDialog.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {//点击下载对话框的取消，取消下载
                    // Only the first cancel press stops the requests; later presses just set the
                    // flag again.
                    if (!cancelled.get()) {
                        DownloadClient.cancelAll(context);
                    }

                    cancelled.set(true);
                }
            });
            progressDialog.show();

            // Both handlers are empty, so the outcome of this request never reaches the caller.
            DownloadClient.get(context, fileNameUrl, null, new FileAsyncHttpResponseHandler(thumbnailFile) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                }
            });

            DownloadClient.get(context, parentUrl, null, new FileAsyncHttpResponseHandler(tmpFile) {
                @Override
                public void onProgress(long byteWritten, long totalSize) {
                    float byteW = (float) byteWritten;
                    float total = (float) totalSize;

                    // The check on totalSize avoids dividing by zero when the size is unknown; for
                    // example, 512 of 2048 bytes sets 25.
                    if (totalSize > 0) {
                        progressDialog.setProgress((int) ((byteW * 100) / total));
                    }

                    String message = FileUtils.formatSize(byteW, total);
                    progressDialog.setMessage(message);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    final String targetPath = file.getAbsolutePath();//file路径+url名称io
                    // Keeps the trailing separator, so "/x/f/p1/p1.io" gives "/x/f/p1/".
                    final String extractDirectory = targetPath.substring(0, targetPath.lastIndexOf(File.separator) + 1);//file路径
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.setCancelFlag(cancelled);
                    downloadTask.setResultListener(new DownloadTask.ResultListener() {
                        @Override
                        public void onComplete(List<String> files) {
                            // The thumbnail file beside the pack folder marks it unfinished until now.
                            thumbnailFile.delete();
                            if (callback != null) {
                                // A null list counts as a failure even though the task completed.
                                if (files == null) {
                                    callback.onFailure();
                                } else {
                                    if(ModelDownloader.this.context != null)
                                        Toast.makeText(ModelDownloader.this.context,ModelDownloader.this.context.getString(R.string.download_completed),Toast.LENGTH_SHORT).show();
                                    callback.onSuccess(files);
                                }
                            }

                            progressDialog.dismiss();
                        }

                        @Override
                        public void onFailure() {
                            // The caller hears of the failure before the folder is deleted, even
                            // after a cancel.
                            if (callback != null) {
                                callback.onFailure();
                            }
                            // After a user cancel, the pack folder is deleted and no failure
                            // toast is shown.
                            if (cancelled.get()) {
                                FileUtils.deleteDirectory(extractDirectory);
                            } else if (context != null) {
                                Toast.makeText(context, R.string.download_failure, Toast.LENGTH_SHORT).show();
                            }

                            progressDialog.dismiss();
                        }
                    });
                    // Passes the server URL, the target folder and the archive's file name, in
                    // that order.
                    downloadTask.execute(ConfigManager.getInstance().getServerUrl(context), extractDirectory, url + ".io");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // No task runs on this path, so the marker file is not deleted.
                    if (callback != null) {
                        callback.onFailure();
                    }

                    if (context != null) {
                        Toast.makeText(context, R.string.download_failure, Toast.LENGTH_SHORT).show();
                    }

                    progressDialog.dismiss();
                }
            });
        }
    }
}
