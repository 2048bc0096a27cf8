/*
 * Stand-in for the system media store (Robolectric has no media provider): a content provider for
 * the "media" authority over the image files on external storage. Each call rescans the files into
 * an in-memory SQLite table (the columns the collection reads) and runs the caller's selection (and
 * the id in an item's Uri) and order on it; a delete removes the matching files, and with them their
 * entries. Tests and the start harness register it; the manifest does not.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                + " bucket_display_name TEXT, orientation INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        if (uri.getPathSegments().size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        Cursor cursor = db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.getCount();
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        Cursor cursor = db.query("files", new String[]{"_data"}, selection, selectionArgs, null, null, null);
        int count = 0;
        while (cursor.moveToNext()) {
            if (new File(cursor.getString(0)).delete()) {
                count++;
            }
        }
        cursor.close();
        return count;
    }

    /** Refills the table from the image files under external storage, paths as reached from its root. */
    private void scan() {
        db.delete("files", null, null);
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (file.getName().toLowerCase(Locale.US).matches(".*\\.(png|jpe?g|webp)")) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getPath());
                // As the media store does: the bucket is the folder, its id the hash of its lower-cased path.
                values.put("bucket_id", dir.getPath().toLowerCase(Locale.US).hashCode());
                values.put("bucket_display_name", dir.getName());
                values.put("orientation", orientation(file));
                values.put("date_modified", file.lastModified() / 1000);
                db.insert("files", null, values);
            }
        }
    }

    /** The rotation in degrees that the file's EXIF orientation asks for; 0 without one. */
    private static int orientation(File file) {
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
