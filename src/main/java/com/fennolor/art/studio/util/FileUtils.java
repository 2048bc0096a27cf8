package com.fennolor.art.studio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import java.io.File;
import java.util.Locale;

/**
 * File, size and device helpers. Downloaded packs live under the app's storage root, stickers in
 * "/s/" and frames in "/f/", one folder per pack.
 */
public class FileUtils {

    /** The app's storage root: its external files folder, or its internal one without storage. */
    static File root(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /** The folder root + subDir + name, created when missing. */
    public static File getDirectory(Context context, String subDir, String name) {
        File dir = new File(root(context), subDir + name);
        dir.mkdirs();
        return dir;
    }

    /** The file root + subDir + prefix + name, with its folder created; null when that fails. */
    public static File getFile(String name, Context context, String subDir, String prefix) {
        File dir = new File(root(context), subDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, prefix + name);
    }

    /** The absolute path of root + relPath + name; with create, its folder is made. */
    public static String resolvePath(Context context, String relPath, String name, boolean create) {
        File file = new File(root(context), relPath + name);
        if (create) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /** A pack folder is valid when it holds at least one image and no unfinished-download marker. */
    public static boolean isValidDirectory(File dir) {
        if (new File(dir.getAbsolutePath() + ".dat").exists()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isImageFile(file.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isImageFile(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp");
    }

    public static boolean deleteDirectory(String path) {
        return delete(path);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean delete(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getAbsolutePath());
            }
        }
        return file.delete();
    }

    /** Example: 1536 of 1048576 bytes gives "1.5 KB / 1.0 MB". */
    public static String formatSize(float written, float total) {
        return formatSize(written) + " / " + formatSize(total);
    }

    private static String formatSize(float bytes) {
        if (bytes < 1024) {
            return String.format(Locale.US, "%.0f B", bytes);
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024 * 1024));
    }

    /** Deletes the files left in the app's cache folder. */
    public static void clearTemp(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file.getAbsolutePath());
            }
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
