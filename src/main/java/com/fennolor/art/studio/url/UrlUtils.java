package com.fennolor.art.studio.url;

import android.net.Uri;

/**
 * A pack name encoded as it stands in a url (a space becomes %20); ModelDownloader names the
 * pack's cache file beside the pack folder with it.
 */
public class UrlUtils {

    public static String getUrl(String name) {
        return Uri.encode(name);
    }
}
