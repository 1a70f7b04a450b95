/*
 * Three filters that decode their inputs from paths, work on int pixel arrays and write the result
 * to a path: a separable Gaussian blur that sets a fixed alpha, a Poisson blend of an art image
 * into a crop, and a mask-weighted 3x3 median. All of them write through save, which compresses at
 * quality 100 and prints IO errors instead of throwing. Apart from the art in seamlessClone, every
 * input file must decode to an image.
 */
package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * File-to-file filters used by FaceView: each reads its images from paths and writes the result
 * to a path.
 */
public class ImageProcessing {

    /**
     * Overwrites the file at path with the blurred image as PNG. The alpha argument replaces every
     * pixel's alpha.
     */
    public static void blur(String path, float sigmaX, float sigmaY, int iterations, int kernelSize, int alpha) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // FaceView derives the size from the patch height, which can give 0 or less.
        if (kernelSize < 1) kernelSize = 1;
        // An even size gets one more so the kernel has a centre tap; 4 becomes 5.
        if (kernelSize % 2 == 0) kernelSize++;
        float[] kx = gaussian(sigmaX, kernelSize);
        float[] ky = gaussian(sigmaY, kernelSize);
        // Channels are kept as floats so rounding happens only once, after all passes.
        float[][] channels = new float[3][w * h];
        for (int i = 0; i < pixels.length; i++) {
            channels[0][i] = Color.red(pixels[i]);
            channels[1][i] = Color.green(pixels[i]);
            channels[2][i] = Color.blue(pixels[i]);
        }
        for (int c = 0; c < 3; c++) {
            // Each iteration is one horizontal and one vertical pass; 2 iterations give four
            // passes per channel, and 0 leaves the colour as it was.
            for (int n = 0; n < iterations; n++) {
                channels[c] = convolve(channels[c], w, h, kx, 1, 0);
                channels[c] = convolve(channels[c], w, h, ky, 0, 1);
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.argb(alpha, Math.round(channels[0][i]), Math.round(channels[1][i]), Math.round(channels[2][i]));
        }
        save(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG, path);
    }

    /**
     * Taps run from -size/2 to +size/2 and are normalised to sum 1, so flat areas keep their
     * brightness. For size 3 and sigma 1 the raw weights 0.607, 1, 0.607 become 0.274, 0.452,
     * 0.274.
     */
    private static float[] gaussian(float sigma, int size) {
        float[] kernel = new float[size];
        float sum = 0;
        for (int i = 0; i < size; i++) {
            int d = i - size / 2;
            kernel[i] = (float) Math.exp(-d * d / (2.0 * sigma * sigma));
            sum += kernel[i];
        }
        for (int i = 0; i < size; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    // One pass along (dx, dy); pixels past the edge repeat the edge pixel.
    private static float[] convolve(float[] src, int w, int h, float[] kernel, int dx, int dy) {
        float[] dst = new float[w * h];
        // r is the half-width. dx, dy is (1, 0) for a horizontal pass or (0, 1) for a vertical
        // one.
        int r = kernel.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int k = -r; k <= r; k++) {
                    int sx = Math.min(w - 1, Math.max(0, x + k * dx));
                    int sy = Math.min(h - 1, Math.max(0, y + k * dy));
                    sum += src[sy * w + sx] * kernel[k + r];
                }
                dst[y * w + x] = sum;
            }
        }
        return dst;
    }

    public static void seamlessClone(String srcPath, String dstPath, String resultPath, float xMin, float yMin, float xMax, float yMax) {
        // dstPath already holds the crop at (xMin, yMin)..(xMax, yMax), so its own size is used.
        Bitmap dst = BitmapFactory.decodeFile(dstPath);
        int w = dst.getWidth();
        int h = dst.getHeight();
        int[] pixels = new int[w * h];
        dst.getPixels(pixels, 0, w, 0, 0, w, h);
        // When the art does not decode, the crop is written to resultPath unchanged.
        Bitmap art = BitmapFactory.decodeFile(srcPath);
        if (art != null) {
            int[] src = new int[w * h];
            // The art is stretched to the crop's size so both arrays share indices.
            Bitmap.createScaledBitmap(art, w, h, true).getPixels(src, 0, w, 0, 0, w, h);
            // The solved pixels: the art's opaque area without the crop's border.
            int count = 0;
            int[] inside = new int[w * h];
            // Border rows and columns are skipped so every listed pixel has all four neighbours;
            // poisson indexes i±1 and i±w without checks.
            for (int y = 1; y < h - 1; y++) {
                for (int x = 1; x < w - 1; x++) {
                    if (Color.alpha(src[y * w + x]) > 127) {
                        inside[count++] = y * w + x;
                    }
                }
            }
            float[][] result = new float[3][];
            for (int c = 0; c < 3; c++) {
                float[] f = new float[w * h];
                float[] s = new float[w * h];
                for (int i = 0; i < w * h; i++) {
                    // Shifting by 16 - 8c selects red, green and blue for c = 0, 1 and 2.
                    f[i] = (pixels[i] >> (16 - 8 * c)) & 0xff;
                    // The art is taken over black, so its edge carries the colour step into the
                    // guidance field; its transparent pixels' colour would be arbitrary.
                    s[i] = ((src[i] >> (16 - 8 * c)) & 0xff) * Color.alpha(src[i]) / 255.0f;
                }
                // f starts as the crop's channel, so the solve begins from the crop's own colours
                // and only listed entries change.
                poisson(f, s, w, inside, count);
                result[c] = f;
            }
            for (int n = 0; n < count; n++) {
                int i = inside[n];
                // Only solved pixels are replaced, and they come out opaque; all others keep the
                // crop's value.
                pixels[i] = Color.rgb(clamp(result[0][i]), clamp(result[1][i]), clamp(result[2][i]));
            }
        }
        save(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG, resultPath);
    }

    // Solves Laplacian(f) = Laplacian(s) at the listed pixels; every other pixel of f is the fixed
    // boundary. Gauss-Seidel, over-relaxed with the factor that suits the crop's size, so that 300
    // sweeps settle eye-sized areas (about 100 px across; wider ones keep a few levels of error).
    private static void poisson(float[] f, float[] s, int w, int[] inside, int count) {
        // N is the larger of width and height (f.length / w is the height). For N = 100,
        // sin(π/100) ≈ 0.0314, so omega ≈ 1.94.
        float omega = (float) (2 / (1 + Math.sin(Math.PI / Math.max(w, f.length / w))));
        for (int iteration = 0; iteration < 300; iteration++) {
            for (int n = 0; n < count; n++) {
                int i = inside[n];
                float lap = 4 * s[i] - s[i - 1] - s[i + 1] - s[i - w] - s[i + w];
                float value = (f[i - 1] + f[i + 1] + f[i - w] + f[i + w] + lap) / 4;
                // Neighbours updated earlier in the same sweep are already used, since f is
                // changed in place.
                f[i] += omega * (value - f[i]);
            }
        }
    }

    private static int clamp(float value) {
        // The value is rounded first and then limited; -3.4 gives 0 and 260.2 gives 255.
        return Math.min(255, Math.max(0, Math.round(value)));
    }

    /**
     * Rewrites facePath as PNG. Only pixels inside the rectangle, clipped to the image, change.
     */
    public static void medianBlurFace(String facePath, String maskPath, float left, float top, float right, float bottom) {
        Bitmap face = BitmapFactory.decodeFile(facePath);
        int w = face.getWidth();
        int h = face.getHeight();
        int[] pixels = new int[w * h];
        face.getPixels(pixels, 0, w, 0, 0, w, h);
        // Writes go to a copy so every window reads the unfiltered pixels.
        int[] result = pixels.clone();
        Bitmap mask = BitmapFactory.decodeFile(maskPath);
        int[] values = new int[9];
        // Both bounds are inclusive after truncation; top 10.7 to bottom 20.2 covers rows 10
        // through 20.
        for (int y = Math.max(0, (int) top); y <= Math.min(h - 1, (int) bottom); y++) {
            for (int x = Math.max(0, (int) left); x <= Math.min(w - 1, (int) right); x++) {
                // Without a mask, each pixel takes the full median.
                int weight = 255;
                if (mask != null) {
                    // The mask is stretched over the rectangle; grey times alpha serves both an
                    // opaque grey mask and a white shape on transparency.
                    int mx = Math.min(mask.getWidth() - 1, (int) ((x - left) / (right - left) * mask.getWidth()));
                    int my = Math.min(mask.getHeight() - 1, (int) ((y - top) / (bottom - top) * mask.getHeight()));
                    int m = mask.getPixel(Math.max(0, mx), Math.max(0, my));
                    // An opaque grey of 128 gives weight 128, about half the median.
                    weight = (Color.red(m) + Color.green(m) + Color.blue(m)) / 3 * Color.alpha(m) / 255;
                }
                int o = pixels[y * w + x];
                int[] median = new int[3];
                for (int c = 0; c < 3; c++) {
                    int k = 0;
                    // A 3x3 window; past the image edge the edge pixel repeats.
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int sx = Math.min(w - 1, Math.max(0, x + dx));
                            int sy = Math.min(h - 1, Math.max(0, y + dy));
                            values[k++] = (pixels[sy * w + sx] >> (16 - 8 * c)) & 0xff;
                        }
                    }
                    Arrays.sort(values);
                    int oc = (o >> (16 - 8 * c)) & 0xff;
                    // For original 100, median 160 and weight 128, the result is 100 + 60 * 128 /
                    // 255 = 130.
                    median[c] = oc + (values[4] - oc) * weight / 255;
                }
                result[y * w + x] = Color.argb(Color.alpha(o), median[0], median[1], median[2]);
            }
        }
        save(Bitmap.createBitmap(result, w, h, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG, facePath);
    }

    private static void save(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(format, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
