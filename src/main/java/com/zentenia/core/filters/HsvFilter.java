/*
 * Per-pixel colour operations on Image2 arrays for lashes and lips, plus a distance map that
 * limits lip colour to a polygon. combineLips blends a recoloured copy, such as one from
 * processMultiplyLips, back with an unedited original. The blend is weighted by the map from
 * getDistData, which feathers the colour over the outline's inner edge. All arrays involved must
 * have the same width and height.
 */
package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;

import com.zentenia.core.Image2;

import java.util.List;

/**
 * Recolouring for the eyelash art and the lips. The context is not needed by these plain versions.
 */
public class HsvFilter {

    public void processEyeLashes(Image2 image, Context context, int r, int g, int b) {
        // The lash shape lives in the alpha channel, so only the colour is replaced.
        for (int i = 0; i < image.pixels.length; i++) {
            // The colour arguments are packed as given; they should be 0 to 255.
            image.pixels[i] = Color.argb(Color.alpha(image.pixels[i]), r, g, b);
        }
    }

    public int[][] getDistData(int height, int width, List<PointF> polygon) {
        // The map is indexed row first, dist[y][x], and must match the image size for combineLips.
        int[][] dist = new int[height][width];
        int n = polygon.size();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel centres are tested, with the even-odd rule of FaceView.IsInPolygon.
                float px = x + 0.5f;
                float py = y + 0.5f;
                boolean inside = false;
                double minDist = Double.MAX_VALUE;
                // j trails i, so the closing edge from the last point to the first is tested too.
                // An empty polygon leaves every entry at 0.
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    PointF a = polygon.get(i);
                    PointF b = polygon.get(j);
                    // The division runs only when the edge straddles py, so b.y - a.y is never
                    // zero there.
                    if ((a.y > py) != (b.y > py) && px < (b.x - a.x) * (py - a.y) / (b.y - a.y) + a.x) {
                        inside = !inside;
                    }
                    // Distance to the segment a-b.
                    float dx = b.x - a.x;
                    float dy = b.y - a.y;
                    float len2 = dx * dx + dy * dy;
                    // A zero-length edge gives t = 0, which measures the distance to its single
                    // point.
                    float t = len2 == 0 ? 0 : ((px - a.x) * dx + (py - a.y) * dy) / len2;
                    t = Math.max(0, Math.min(1, t));
                    float ex = a.x + t * dx - px;
                    float ey = a.y + t * dy - py;
                    minDist = Math.min(minDist, Math.sqrt(ex * ex + ey * ey));
                }
                // Inside pixels are at least 1, so 0 means outside only.
                if (inside) {
                    // In a square from 0 to 10, pixel (2, 5) has its centre 2.5 from the left
                    // edge, and Math.round gives 3.
                    dist[y][x] = Math.max(1, (int) Math.round(minDist));
                }
            }
        }
        return dist;
    }

    public void processMultiplyLips(Image2 image, Context context, int r, int g, int b, float alpha) {
        for (int i = 0; i < image.pixels.length; i++) {
            int c = image.pixels[i];
            int cr = Color.red(c);
            int cg = Color.green(c);
            int cb = Color.blue(c);
            // Multiply keeps the lips' shading; alpha mixes it with the original colour.
            cr = (int) (cr + (cr * r / 255 - cr) * alpha);
            cg = (int) (cg + (cg * g / 255 - cg) * alpha);
            cb = (int) (cb + (cb * b / 255 - cb) * alpha);
            image.pixels[i] = Color.argb(Color.alpha(c), cr, cg, cb);
        }
    }

    public void combineLips(Image2 coloured, Image2 original, int[][] distData) {
        for (int y = 0; y < coloured.height; y++) {
            for (int x = 0; x < coloured.width; x++) {
                int i = y * coloured.width + x;
                // The colour fades in over the first 4 pixels inside the outline.
                float weight = Math.min(distData[y][x], 4) / 4.0f;
                int c = coloured.pixels[i];
                int o = original.pixels[i];
                coloured.pixels[i] = Color.argb(
                        (int) (Color.alpha(o) + (Color.alpha(c) - Color.alpha(o)) * weight),
                        (int) (Color.red(o) + (Color.red(c) - Color.red(o)) * weight),
                        (int) (Color.green(o) + (Color.green(c) - Color.green(o)) * weight),
                        (int) (Color.blue(o) + (Color.blue(c) - Color.blue(o)) * weight));
            }
        }
    }
}
