package com.fennolor.art.studio.url;

import android.net.Uri;

/**
 * A pack name as it stands in a url or a folder name: spaces become %20.
 */
public class UrlUtils {

    public static String getUrl(String name) {
        return Uri.encode(name);
    }
}
