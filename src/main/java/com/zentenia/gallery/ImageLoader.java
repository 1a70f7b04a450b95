/*
 * Starts an image load for this loader's folder. load calls onStartLoad on the caller's thread
 * first, then queues an ImageLoadTask. The static executor is shared by every ImageLoader, so
 * tasks from all loaders queue behind one another in call order.
 */
package com.zentenia.gallery;

import android.app.Activity;
import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads picked images into one folder. Loads run one at a time on a single shared thread.
 */
public class ImageLoader {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final String folderPath;

    public ImageLoader(String folderPath) {
        this.folderPath = folderPath;
    }

    public void load(Activity activity, Uri uri, ImageLoadTask.OnCompleteListener listener) {
        listener.onStartLoad();
        executor.execute(new ImageLoadTask(activity, uri, folderPath, listener));
    }
}
