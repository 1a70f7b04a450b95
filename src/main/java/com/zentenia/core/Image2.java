/*
 * Moves pixels between a Bitmap and a plain int array so filters can edit them and rebuild an
 * ARGB_8888 bitmap. Pixel (x, y) sits at index y * width + x.
 */
package com.zentenia.core;

import android.graphics.Bitmap;

/**
 * An editable copy of a bitmap's pixels: one ARGB int per pixel, row by row.
 */
public class Image2 {
    public int width;
    public int height;
    public int[] pixels;

    public static Image2 fromBitmap(Bitmap bitmap) {
        Image2 image = new Image2();
        image.width = bitmap.getWidth();
        image.height = bitmap.getHeight();
        image.pixels = new int[image.width * image.height];
        bitmap.getPixels(image.pixels, 0, image.width, 0, 0, image.width, image.height);
        return image;
    }

    /**
     * Expects pixels to hold at least width * height entries.
     */
    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
