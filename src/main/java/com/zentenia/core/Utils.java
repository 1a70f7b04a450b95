/*
 * File and image helpers. It provides a folder under the app's external pictures directory,
 * time-stamped names that never repeat in one process, a size-bounded decode, a stream copy, and a
 * recursive copy of an asset tree. getFullFileName joins getFolderPath and getDateFileName.
 * lastDateMillis is the one piece of shared state and is guarded by the class lock.
 */
package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * The millisecond used for the last name; only getDateFileName, which is synchronized, touches
     * it.
     */
    private static long lastDateMillis;

    /** The photo folder inside the app's external pictures folder, created when missing. */
    public static String getFolderPath(Context context, String folderName) {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folderName);
        // The result of mkdirs is not checked; the path is returned either way.
        if (!dir.exists())
            dir.mkdirs();
        return dir.getPath();
    }

    public static String getFullFileName(Context context, String folderName, String ext) {
        return getFolderPath(context, folderName) + "/" + getDateFileName() + "." + ext;
    }

    /**
     * For example "20240131_235959_123". Each call moves at least one millisecond on from the
     * last, so two names made in the same moment still differ.
     */
    public static synchronized String getDateFileName() {
        // Two calls in the same millisecond t get t and t + 1. If the clock steps back, names
        // still carry on from the last value.
        lastDateMillis = Math.max(System.currentTimeMillis(), lastDateMillis + 1);
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(lastDateMillis));
    }

    /**
     * Decodes the image with the smallest power-of-two inSampleSize that fits it into
     * maxWidth x maxHeight. Throws when the file is not an image, so the caller's error branch runs.
     */
    public static Bitmap getThumbnailFromPath(String path, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read and no pixel memory is allocated.
        BitmapFactory.decodeFile(path, options);
        // An unreadable or non-image file leaves the out sizes at -1, so it is caught before
        // sampling.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            throw new IOException("Not an image: " + path);

        // A 4000x3000 image into 1024x1024 tries 1 (4000), then 2 (2000), and settles on 4, giving
        // 1000x750. The limits must be at least 1.
        int sample = 1;
        // Rounded up, as the decoder does, so the result never exceeds the limits.
        while ((options.outWidth + sample - 1) / sample > maxWidth
                || (options.outHeight + sample - 1) / sample > maxHeight)
            sample *= 2;

        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            throw new IOException("Cannot decode: " + path);
        return bitmap;
    }

    /** Copies the file into out and leaves out open; the caller closes it. */
    public static void copy(File from, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            // The input is closed even when the copy throws; out is left as it is.
            copy(in, out);
        } finally {
            in.close();
        }
    }

    /**
     * Copies the files under the assets folder assetPath into to, keeping the tree. Files already
     * there are kept. A failed copy is printed and its partial file removed.
     */
    public static void copyAssets(Context context, String assetPath, File to) {
        try {
            String[] names = context.getAssets().list(assetPath);
            // list gives nothing for a file, so assetPath names a file here.
            if (names == null || names.length == 0) {
                if (!to.exists()) {
                    // Parent folders are created so nested asset files have somewhere to go.
                    to.getParentFile().mkdirs();
                    InputStream in = context.getAssets().open(assetPath);
                    OutputStream out = new FileOutputStream(to);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                        out.close();
                    }
                }
                return;
            }
            // Each child is handled in its own call, so a failure there is caught and cleaned up
            // without stopping its siblings.
            for (String name : names)
                copyAssets(context, assetPath + "/" + name, new File(to, name));
        } catch (IOException e) {
            e.printStackTrace();
            // Only a file is removed, never a directory that was partly filled.
            if (to.isFile())
                to.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream; it neither flushes nor closes either stream.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}
