/*
 * Downloads a JSON catalog through DownloadClient, turns its "stickers" and "frames" arrays into
 * StickerItem lists and their distinct categories, and publishes the result through the static
 * data field. The new repository is filled completely before it is assigned, so a reader of data
 * sees either the old value or a whole catalog, never a half-parsed one. A JSON error or a failed
 * request leaves data as it was. While items are read, an item whose folder already exists on
 * storage gets status 2.
 */
package com.fennolor.art.studio.util;

import android.content.Context;

import com.fennolor.art.studio.download.DownloadClient;
import com.fennolor.art.studio.model.StickerItem;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * The shop's catalog, loaded from the server at start; null until it is loaded. A pack already on
 * storage ("/s/" or "/f/" + name) has status 2.
 */
public class StickerRepository {
    /**
     * Assigned only after both arrays have parsed; callers must check for null, as StartApp does
     * by polling it.
     */
    public static StickerRepository data;

    /**
     * Lists are filled in JSON order by readItems; the category lists keep each value once, in the
     * order it first appears.
     */
    final List<StickerItem> frames = new ArrayList<>();
    final List<StickerItem> stickers = new ArrayList<>();
    final List<String> frameCategories = new ArrayList<>();
    final List<String> stickerCategories = new ArrayList<>();

    /**
     * Returns the list itself, so changes made by a caller show in the repository.
     */
    public List<StickerItem> getFrames() {
        return frames;
    }

    public List<StickerItem> getStickers() {
        return stickers;
    }

    public List<String> getFrameCategories() {
        return frameCategories;
    }

    public List<String> getStickerCategories() {
        return stickerCategories;
    }

    /** Fetches catalog.json from the server; once it is read, it becomes data. */
    public static void load(final Context context) {
        // Requests the relative path "catalog.json" with no parameters; the handler below does all
        // the parsing.
        DownloadClient.get(context, "catalog.json", null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String json) {
                try {
                    JSONObject catalog = new JSONObject(json);
                    // A fresh instance is built so that a throw part way through never leaves a
                    // partial catalog in data.
                    StickerRepository repository = new StickerRepository();
                    // Stickers are read before frames; if either array is missing, getJSONArray
                    // throws and data is not assigned.
                    readItems(context, catalog.getJSONArray("stickers"), "/s/", repository.stickers, repository.stickerCategories);
                    readItems(context, catalog.getJSONArray("frames"), "/f/", repository.frames, repository.frameCategories);
                    data = repository;
                } catch (JSONException e) {
                }
            }

            // A failed request is ignored, so data keeps its earlier value or stays null.
            @Override
            public void onFailure(int statusCode, Header[] headers, String json, Throwable throwable) {
            }
        });
    }

    /** Each item: name, thumb (url), archive (path), color, category, new, video. */
    private static void readItems(Context context, JSONArray array, String folder, List<StickerItem> items, List<String> categories) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // name, thumb, archive and category are required (getString throws and aborts the
            // whole load); color defaults to null, and new and video to false.
            StickerItem item = new StickerItem(json.getString("name"), json.getString("thumb"), json.getString("archive"),
                    json.optString("color", null), json.getString("category"), json.optBoolean("new"), json.optBoolean("video"));
            // Builds the folder as prefix plus name, e.g. "/f/" + "Gold" gives "/f/Gold", and
            // marks the item status 2 when that directory is present.
            if (FileUtils.isValidDirectory(new File(FileUtils.resolvePath(context, folder + item.getName(), "", false)))) {
                item.setStatus(2);
            }
            items.add(item);
            // contains is a linear scan, so duplicates are skipped at a cost that grows with the
            // number of categories.
            if (!categories.contains(item.getOnlineType())) {
                categories.add(item.getOnlineType());
            }
        }
    }
}
