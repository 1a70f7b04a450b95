/*
 * Checks WarpView under Robolectric. A mask image is fitted onto a box of face landmarks and baked
 * into a photo. A one-finger drag then moves it, and it is baked again, last into a plain blue
 * bitmap. assertBox samples only the corners of the expected red rectangle and the pixels just
 * diagonally outside it, so the mask's size and placement are checked without comparing whole
 * images.
 */
package com.zentenia.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WarpViewTest {

    @Test
    public void bakesMaskOntoLandmarksAndDragMovesIt() {
        // setup() takes the activity through create, start and resume, so it can hold the view as
        // its content and pass it touch events.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap photo = BitmapFactory.decodeFile("src/test/resources/astronaut.png");
        // Landmarks 0-37 span the box (64,48)-(192,208); landmark 60 lies outside it and must not count.
        int[] points = new int[154];
        // Points are x,y pairs, so 154 ints are 77 landmarks. Filling with 128 puts every landmark
        // at (128,128), which lies inside the box, so only the two corner points set its extent.
        Arrays.fill(points, 128);
        points[0] = 64; points[1] = 48; points[2] = 192; points[3] = 208;
        // Indices 120 and 121 are landmark 60's x and y, and (250,250) lies beyond the box's right
        // and bottom edges.
        points[120] = 250; points[121] = 250;
        String maskFile = "src/test/resources/mask.png"; // solid red, 64 x 80
        // maskBounds covers the whole 64 x 80 mask; mapping it onto the 128 x 160 box scales it by
        // 2 on both axes.
        RectF maskBounds = new RectF(0, 0, 64, 80);

        // The README example, as it stands.
        WarpView warp = new WarpView(activity);
        warp.setWarpBitmap(photo, maskFile);             // first: it resets the mask's placement
        warp.setBM(photo, points, maskFile, maskBounds); // maps maskBounds onto the landmarks' box
        activity.setContentView(warp);
        // ... the user drags; then, to save:
        warp.recalcAndDraw(photo);                       // bakes the mask, moved by the drag, into a copy
        Bitmap baked = warp.getWarpBitmap();             // recycled by the next recalcAndDraw

        // The mask, scaled 2x, fills exactly the landmarks' box.
        assertBox(photo, baked, 64, 48, 192, 208);

        // A drag of (10, 5) view pixels moves the mask by the drag times the mask's scale.
        long t = SystemClock.uptimeMillis();
        // The finger goes from (100,100) to (110,105), a drag of (10,5). At scale 2 that is
        // (20,10), so the box moves from (64,48)-(192,208) to (84,58)-(212,218).
        warp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        warp.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 110, 105, 0));
        warp.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 110, 105, 0));
        warp.recalcAndDraw(photo);
        assertBox(photo, warp.getWarpBitmap(), 84, 58, 212, 218);

        // The bitmap given to recalcAndDraw is the one the mask is baked into.
        Bitmap blue = photo.copy(Bitmap.Config.ARGB_8888, true);
        // eraseColor needs a mutable bitmap, which copy(..., true) provides.
        blue.eraseColor(Color.BLUE);
        warp.recalcAndDraw(blue);
        // The drag offset is kept between bakes, so the box is still the shifted one. The pixels
        // outside it must now be blue, which shows the mask went onto this bitmap and not onto the
        // photo.
        assertBox(blue, warp.getWarpBitmap(), 84, 58, 212, 218);
    }

    /** Red inside the box's corners, the photo just outside them. */
    private static void assertBox(Bitmap photo, Bitmap baked, int left, int top, int right, int bottom) {
        assertEquals(Color.RED, baked.getPixel(left, top));
        // right and bottom are exclusive: the last red pixel is at (right - 1, bottom - 1), while
        // (right, bottom) must still show the photo.
        assertEquals(Color.RED, baked.getPixel(right - 1, bottom - 1));
        // The box must start at 1 or more and end inside the bitmap, or getPixel throws for these
        // outside samples.
        assertEquals(photo.getPixel(left - 1, top - 1), baked.getPixel(left - 1, top - 1));
        assertEquals(photo.getPixel(right, bottom), baked.getPixel(right, bottom));
    }
}
