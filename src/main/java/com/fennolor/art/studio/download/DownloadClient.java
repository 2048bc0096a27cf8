package com.fennolor.art.studio.download;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.fennolor.art.studio.config.ConfigManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * The one http client of the app. Paths are relative to the server url of ConfigManager.
 */
public class DownloadClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(Context context, String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(context, ConfigManager.getInstance().getServerUrl(context) + "/" + path, params, handler);
    }

    /**
     * Fetches the image at path and shows it in the view, unless the view was given another path
     * meanwhile. Until then, or when it fails, the view shows only its background.
     */
    public static void showImage(final ImageView view, final String path) {
        view.setImageDrawable(null);
        view.setTag(path);
        get(view.getContext().getApplicationContext(), path, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (path.equals(view.getTag())) {
                    view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
            }
        });
    }

    /** Cancels every request started with this context. */
    public static void cancelAll(Context context) {
        client.cancelRequests(context, true);
    }
}
