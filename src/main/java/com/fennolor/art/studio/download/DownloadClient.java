package com.fennolor.art.studio.download;

import android.content.Context;

import com.fennolor.art.studio.config.ConfigManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The one http client of the app. Paths are relative to the server url of ConfigManager.
 */
public class DownloadClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(Context context, String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(context, ConfigManager.getInstance().getServerUrl(context) + "/" + path, params, handler);
    }

    /** Cancels every request started with this context. */
    public static void cancelAll(Context context) {
        client.cancelRequests(context, true);
    }
}
