/*
 * Tests HsvFilter on small generated Image2 buffers. getDistData builds a grid that is 0 outside a
 * polygon and grows inward. processMultiplyLips and processEyeLashes recolour pixels while keeping
 * their alpha. combineLips uses the grid to keep the colour inside and the original outside, with
 * a soft edge between them.
 */
package com.zentenia.core.filters;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;

import com.zentenia.core.Image2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The recolouring that FaceView.drawLips and drawEyeLashes rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HsvFilterTest {

    private final HsvFilter filter = new HsvFilter();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a row-major image of one colour, so pixels[y * width + x] is the pixel at column x
     * and row y.
     */
    private static Image2 image(int width, int height, int color) {
        Image2 image = new Image2();
        image.width = width;
        image.height = height;
        image.pixels = new int[width * height];
        Arrays.fill(image.pixels, color);
        return image;
    }

    // The square 2..18 in a 20x20 image.
    private static final List<PointF> SQUARE = Arrays.asList(
            new PointF(2, 2), new PointF(18, 2), new PointF(18, 18), new PointF(2, 18));

    @Test
    public void distDataIsZeroOutsideAndGrowsInward() {
        // The square runs from 2 to 18. Values count inward: a point on its edge reads 1, and the
        // centre, 8 pixels from each side, reads 8.
        int[][] d = filter.getDistData(20, 20, SQUARE);
        assertEquals(0, d[0][0]);
        assertEquals(0, d[10][1]);
        assertEquals(0, d[19][10]);
        assertEquals(1, d[10][2]);
        assertTrue(d[10][4] > d[10][2]);
        assertTrue(d[10][7] > d[10][4]);
        assertEquals(8, d[10][10]);

        // A triangle: inside its bounding box but past the slanted edge is outside.
        int[][] t = filter.getDistData(20, 20, Arrays.asList(new PointF(0, 0), new PointF(20, 0), new PointF(0, 20)));
        assertEquals(0, t[15][15]);
        assertTrue(t[4][4] > 0);
    }

    @Test
    public void multiplyMixesWithTheOriginalByAlphaAndKeepsPixelAlpha() {
        // Multiplying the lip colour (200, 100, 50) by (255, 0, 128) gives (200, 0, 25), since 50
        // × 128 / 255 ≈ 25. At mix 0 the pixel is unchanged.
        int lips = Color.argb(200, 200, 100, 50);
        Image2 none = image(2, 2, lips);
        filter.processMultiplyLips(none, context, 255, 0, 128, 0f);
        assertEquals(lips, none.pixels[0]);

        Image2 full = image(2, 2, lips);
        filter.processMultiplyLips(full, context, 255, 0, 128, 1f);
        // At mix 1 the product replaces the colour, and the pixel alpha of 200 is kept.
        assertEquals(Color.argb(200, 200, 0, 25), full.pixels[3]);

        Image2 half = image(2, 2, lips);
        filter.processMultiplyLips(half, context, 255, 0, 128, 0.5f);
        // At mix 0.5 each channel is the average of original and product: green (100 + 0) / 2 = 50
        // and blue (50 + 25) / 2 = 37.
        assertEquals(Color.argb(200, 200, 50, 37), half.pixels[3]);
    }

    @Test
    public void combineKeepsColourInsideAndOriginalOutsideWithASoftEdge() {
        Image2 coloured = image(20, 20, Color.RED);
        Image2 original = image(20, 20, Color.WHITE);
        filter.combineLips(coloured, original, filter.getDistData(20, 20, SQUARE));
        // Row 10, column 10 is deep inside the square, so it keeps the colour. Column 1 and pixel
        // 0 lie outside, so they keep the original.
        assertEquals(Color.RED, coloured.pixels[10 * 20 + 10]);
        assertEquals(Color.WHITE, coloured.pixels[10 * 20 + 1]);
        assertEquals(Color.WHITE, coloured.pixels[0]);
        // Column 2 lies on the edge, where the mix is partial. Red is 255 in both images so it
        // stays 255, while green falls between 0 and 255.
        int edge = coloured.pixels[10 * 20 + 2];
        assertEquals(255, Color.red(edge));
        assertTrue(Color.green(edge) > 0 && Color.green(edge) < 255);
    }

    @Test
    public void eyeLashesTakeTheColourAndKeepTheirAlpha() {
        Image2 lashes = image(3, 1, Color.TRANSPARENT);
        lashes.pixels[1] = Color.argb(128, 10, 20, 30);
        lashes.pixels[2] = Color.WHITE;
        // The colour replaces each pixel's red, green and blue, and its alpha is kept. A
        // transparent pixel stays at alpha 0, and the half-transparent one stays at 128.
        filter.processEyeLashes(lashes, context, 200, 40, 90);
        assertEquals(0, Color.alpha(lashes.pixels[0]));
        assertEquals(Color.argb(128, 200, 40, 90), lashes.pixels[1]);
        assertEquals(Color.rgb(200, 40, 90), lashes.pixels[2]);
    }
}
