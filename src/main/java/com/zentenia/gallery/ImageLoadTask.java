/*
 * Built on the caller's thread, where the target file name is fixed, then run on a worker thread.
 * The worker decodes the picked content uri, writes it as a JPEG at quality 95 and posts one
 * listener callback to the UI thread. A non-image reports an error without the exception flag. A
 * thrown exception sets the flag and deletes the partly written file.
 */
package com.zentenia.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zentenia.core.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one picked image into the photo folder as a JPEG. Runs off the main thread and reports
 * back on it.
 */
public class ImageLoadTask implements Runnable {
    public interface OnCompleteListener {
        void onStartLoad();
        void onBitmapReady(String filePath);
        void onBitmapLoadError(String filePath, boolean exceptionHappened, String message);
    }

    private final Activity activity;
    private final Uri uri;
    private final String filePath;
    private final OnCompleteListener listener;

    public ImageLoadTask(Activity activity, Uri uri, String folderPath, OnCompleteListener listener) {
        this.activity = activity;
        this.uri = uri;
        // The name is fixed here, so both callbacks receive the same path, and tasks built
        // together still get different names.
        this.filePath = folderPath + "/" + Utils.getDateFileName() + ".jpg";
        this.listener = listener;
    }

    @Override
    public void run() {
        String error = null;
        boolean exception = false;
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try {
                // The image is decoded at full size with no sampling, so a large picture needs all
                // of its pixel memory.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            // decodeStream gives null for anything that is not an image.
            if (bitmap == null) {
                error = "Not an image: " + uri;
            } else {
                OutputStream out = new FileOutputStream(filePath);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                } finally {
                    out.close();
                }
                // Recycling frees the pixel memory once the JPEG is written.
                bitmap.recycle();
            }
        } catch (Exception e) {
            exception = true;
            error = e.toString();
            // A half-written file would show up in the photo folder.
            new File(filePath).delete();
        }

        // Copied into final locals so the UI Runnable can read them.
        final String message = error;
        final boolean exceptionHappened = exception;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // message is null only when both the decode and the write succeeded.
                if (message == null)
                    listener.onBitmapReady(filePath);
                else
                    listener.onBitmapLoadError(filePath, exceptionHappened, message);
            }
        });
    }
}
