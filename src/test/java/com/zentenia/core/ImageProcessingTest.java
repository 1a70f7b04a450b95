/*
 * Runs ImageProcessing's two file-to-file filters on small generated bitmaps in the cache folder.
 * blur rewrites an image in place. seamlessClone blends an art file into a crop and writes the
 * result to a third path. Results are decoded with BitmapFactory and checked channel by channel,
 * with tolerances that allow for JPEG loss.
 */
package com.zentenia.core;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The file filters behind the eyebrow erase (blur) and the eye colour (seamlessClone).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {

    /**
     * The extension picks the format: PNG keeps the sharp step and the art's transparency, and
     * anything else is written as JPEG at quality 100.
     */
    private static String write(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    private static void assertNear(int expected, int actual, int tolerance) {
        // The tolerance is inclusive, so a difference equal to it still passes.
        assertTrue("expected " + expected + " got " + actual, Math.abs(expected - actual) <= tolerance);
    }

    @Test
    public void blurSetsTheAlphaAndSmoothsAStep() throws Exception {
        // Black left half, white right half, opaque.
        Bitmap step = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        step.eraseColor(Color.BLACK);
        for (int x = 10; x < 20; x++) for (int y = 0; y < 10; y++) step.setPixel(x, y, Color.WHITE);
        String path = write(step, "step.png");

        // The last argument becomes the alpha of every pixel. The one before it, 4 here and -1 in
        // the second call, is the kernel size that the second call uses to turn smoothing off.
        ImageProcessing.blur(path, 1.4f, 1.6f, 2, 4, 100);
        Bitmap blurred = BitmapFactory.decodeFile(path);
        assertEquals(20, blurred.getWidth());
        for (int x = 0; x < 20; x++) assertEquals(100, Color.alpha(blurred.getPixel(x, 5)));
        int left = Color.red(blurred.getPixel(9, 5));
        int right = Color.red(blurred.getPixel(10, 5));
        // The step between columns 9 and 10 must soften into mid greys on both sides, while
        // columns 0 and 19 stay within 3 of black and white, so the smoothing reaches only a few
        // pixels.
        assertTrue(left > 40 && left < 128 && right > 128 && right < 215);
        assertNear(0, Color.red(blurred.getPixel(0, 5)), 3);
        assertNear(255, Color.red(blurred.getPixel(19, 5)), 3);

        // FaceView can pass a kernel size of 0 or less: then nothing is smoothed.
        String path2 = write(step, "step2.png");
        ImageProcessing.blur(path2, 1.4f, 1.6f, 15, -1, 200);
        Bitmap same = BitmapFactory.decodeFile(path2);
        assertEquals(200, Color.alpha(same.getPixel(9, 5)));
        // With no smoothing, the step stays sharp to within 2 levels, even though alpha is still
        // set to 200.
        assertNear(0, Color.red(same.getPixel(9, 5)), 2);
        assertNear(255, Color.red(same.getPixel(10, 5)), 2);
    }

    @Test
    public void seamlessCloneKeepsTheCropsBorderAndBlendsTheOpaqueArt() throws Exception {
        // The face crop: grey with a soft horizontal ramp.
        Bitmap crop = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Red runs from 100 at column 0 to 139 at column 39, and green is 120 everywhere.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) crop.setPixel(x, y, Color.rgb(100 + x, 120, 110));
        String cropPath = write(crop, "crop.jpg");
        Bitmap cropRead = BitmapFactory.decodeFile(cropPath);
        // The eye art at half size: an opaque blue square in the middle, transparent around it.
        Bitmap art = Bitmap.createBitmap(20, 15, Bitmap.Config.ARGB_8888);
        // Scaled up to the 40x30 crop, the opaque square covers about columns 12 to 27 and rows 8
        // to 21. The border check below keeps a margin of two pixels or more around it.
        for (int x = 6; x < 14; x++) for (int y = 4; y < 11; y++) art.setPixel(x, y, Color.BLUE);
        String resultPath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "result.jpg").getPath();

        ImageProcessing.seamlessClone(write(art, "art.png"), cropPath, resultPath, 100, 200, 140, 230);
        Bitmap result = BitmapFactory.decodeFile(resultPath);
        assertEquals(40, result.getWidth());
        assertEquals(30, result.getHeight());
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                // The crop's border and every pixel where the art is transparent stay as they were.
                if (x == 0 || y == 0 || x == 39 || y == 29 || x < 10 || x >= 30 || y < 6 || y >= 24) {
                    // Red and blue must stay within 6 of the crop as it was read back, not the
                    // bitmap before encoding, so JPEG loss in the input is not counted.
                    assertNear(Color.red(cropRead.getPixel(x, y)), Color.red(result.getPixel(x, y)), 6);
                    assertNear(Color.blue(cropRead.getPixel(x, y)), Color.blue(result.getPixel(x, y)), 6);
                }
            }
        }
        // Inside the art the blue step is carried over onto the crop's own red and green.
        int inside = result.getPixel(20, 15);
        // At the centre, blue must rise above 200 while red stays near the crop's value there,
        // about 120, and green stays near 120.
        assertTrue(Color.blue(inside) > 200);
        assertNear(Color.red(cropRead.getPixel(20, 15)), Color.red(inside), 10);
        assertNear(120, Color.green(inside), 10);
    }
}
