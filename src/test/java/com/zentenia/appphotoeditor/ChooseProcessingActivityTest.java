/*
 * Drives ChooseProcessingActivity through its buttons and touch events on a generated photo, then
 * checks the photo's pixels. Helpers build the intent, write the photo to the cache directory,
 * click only on the panel currently shown, and convert photo coordinates to view coordinates for
 * finger strokes. The tests cover painting with OK, Cancel, undo, redo and the eraser, flips, the
 * turn, moving, saving, and a photo that cannot be read.
 */
package com.zentenia.appphotoeditor;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrivio.face.aging.R;
import com.zentenia.views.ProcessingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The processing screen, opened as FacialFeatureActivity opens it, on a white 200x100 photo
 * with a blue 10x10 square in its top-left corner.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseProcessingActivityTest {

    private ChooseProcessingActivity activity;
    private ProcessingView view;

    private void start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseProcessingActivity.class);
        // The photo goes in as a one-element Uri array under FacialFeatureActivity's extra key.
        // setup runs the whole start-up, so the view exists when findViewById runs.
        intent.putExtra(FacialFeatureActivity.INTENT_PARAM_URIS, new Uri[] { Uri.parse(path) });
        activity = Robolectric.buildActivity(ChooseProcessingActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.image);
    }

    private void start() throws Exception {
        // For example, pixel (5,5) is blue and the centre (100,50) is white. The lopsided corner
        // is what makes flips and turns visible in the pixels.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) photo.setPixel(x, y, Color.BLUE);
        // PNG is lossless, so the activity reads back exactly these colours.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start(file.getPath());
    }

    // The layout's onClick buttons; btnPaint is not in R, so it is found by name.
    private void openPaint() {
        activity.findViewById(activity.getResources().getIdentifier("btnPaint", "id", activity.getPackageName())).performClick();
    }

    // Each panel has its own OK and Cancel: click the one on the panel that shows.
    private void click(int id) {
        ViewGroup panels = activity.findViewById(R.id.bot_overlay_frame);
        // isShown is true only when a panel and all its ancestors are visible, so a button with
        // the same id on a hidden panel is skipped.
        for (int i = 0; i < panels.getChildCount(); i++)
            if (panels.getChildAt(i).isShown() && panels.getChildAt(i).findViewById(id) != null)
                panels.getChildAt(i).findViewById(id).performClick();
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Sent straight to the view. With no offset, the raw coordinates equal x and y, so both
        // painting and moving see the same numbers.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    // A horizontal finger stroke over photo x 40..160 at photo row y (the photo fills the view's width).
    private void stroke(int y) {
        // For example, a 320-wide view gives scale 1.6, and stroke(30) runs at vy = height/2 - 32
        // from x 64 to 256. That is photo row 30 from column 40 to 160, since photo row 50 sits at
        // the view's vertical centre.
        float scale = view.getWidth() / 200f;
        float vy = view.getHeight() / 2f + (y - 50) * scale;
        touch(MotionEvent.ACTION_DOWN, 40 * scale, vy);
        touch(MotionEvent.ACTION_MOVE, 100 * scale, vy);
        touch(MotionEvent.ACTION_MOVE, 160 * scale, vy);
        touch(MotionEvent.ACTION_UP, 160 * scale, vy);
    }

    private int pixel(int x, int y) {
        return view.getPhoto().getPixel(x, y);
    }

    @Test
    public void showsPhotoPaintsAndSavesTheEditedPhoto() throws Exception {
        start();
        // Renders the view offscreen to check what is shown on screen, not just the stored photo.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        float scale = view.getWidth() / 200f;
        // The first photo row on screen: the photo is centred, so it starts 50 scaled rows above
        // the middle.
        int top = Math.round(view.getHeight() / 2f - 50 * scale);
        // Screen point (5·scale, top + 5·scale) shows photo pixel (5,5), inside the blue square,
        // and the view's centre shows photo (100,50), which is white.
        assertEquals(Color.BLUE, screen.getPixel(Math.round(5 * scale), top + Math.round(5 * scale)));
        assertEquals(Color.WHITE, screen.getPixel(view.getWidth() / 2, view.getHeight() / 2));

        openPaint();
        assertTrue(activity.findViewById(R.id.btnPencil).isShown());
        stroke(50);
        // OK bakes the stroke into the photo and closes the paint panel, which hides btnPencil.
        click(R.id.btnOK);
        assertFalse(activity.findViewById(R.id.btnPencil).isShown());
        // (100,50) lies on the stroke, while row 20 is well away from it.
        assertEquals(Color.RED, pixel(100, 50));
        assertEquals(Color.WHITE, pixel(100, 20));

        activity.findViewById(R.id.btnEdit).performClick();
        click(R.id.btnToolRotate);
        click(R.id.btnOK);
        // The save happens after the turn, so the file holds the turned photo.
        activity.findViewById(R.id.btnSavePhoto).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), activity.getString(R.string.photoFolder));
        File[] files = folder.listFiles();
        // Exactly one file, so the folder in the app's external Pictures directory started empty
        // in this run.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        // A 200x100 photo turned a quarter becomes 100x200.
        assertEquals(100, saved.getWidth());
        assertEquals(200, saved.getHeight());
        // Turned clockwise: the blue corner is now top right, the red stroke a column at x 49.
        assertTrue(Color.blue(saved.getPixel(95, 5)) > 200 && Color.red(saved.getPixel(95, 5)) < 60);
        // Thresholds are used instead of exact colours because JPEG compression shifts pixel
        // values.
        assertTrue(Color.red(saved.getPixel(49, 100)) > 200 && Color.green(saved.getPixel(49, 100)) < 60);

        activity.findViewById(R.id.processing_back).performClick();
        // The back button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelUndoRedoAndEraser() throws Exception {
        start();
        openPaint();
        stroke(50);
        // Cancel drops the session's strokes, so the photo stays white where the stroke ran.
        click(R.id.btnCancel);
        assertEquals(Color.WHITE, pixel(100, 50));

        // Undo past the start stops there; redo brings back the first stroke only.
        openPaint();
        stroke(30);
        stroke(70);
        // Two strokes and three undos: count stops at 0 instead of going negative.
        for (int i = 0; i < 3; i++) click(R.id.btnUndo);
        click(R.id.btnRedo);
        click(R.id.btnOK);
        assertEquals(Color.RED, pixel(100, 30));
        assertEquals(Color.WHITE, pixel(100, 70));

        // Redo past the end stops there.
        openPaint();
        stroke(70);
        click(R.id.btnUndo);
        // One stroke, undone, then three redos: count stops at 1, the number of strokes kept.
        for (int i = 0; i < 3; i++) click(R.id.btnRedo);
        click(R.id.btnOK);
        assertEquals(Color.RED, pixel(100, 70));

        // The eraser removes this session's stroke, not the photo under it (already red at 30).
        openPaint();
        stroke(50);
        // The eraser is chosen after the pencil stroke, so the next two strokes erase. The first
        // of them clears the row-50 stroke in the stroke layer.
        click(R.id.btnEraser);
        stroke(50);
        stroke(30);
        click(R.id.btnOK);
        assertEquals(Color.WHITE, pixel(100, 50));
        assertEquals(Color.RED, pixel(100, 30));
    }

    @Test
    public void flipsTurnsMovesAndCancelRestores() throws Exception {
        start();
        Bitmap original = view.getPhoto();
        activity.findViewById(R.id.btnEdit).performClick();
        click(R.id.btnToolFlipHorizontal);
        // The horizontal flip moves the blue corner from (5,5) to (195,5), and the vertical flip
        // then moves it to (195,95).
        assertEquals(Color.BLUE, pixel(195, 5));
        assertEquals(Color.WHITE, pixel(5, 5));
        click(R.id.btnToolFlipVertical);
        assertEquals(Color.BLUE, pixel(195, 95));
        // Turning clockwise swaps width and height and sends (195,95) to about (4,195), so the
        // square now sits at the bottom left.
        click(R.id.btnToolRotate);
        assertEquals(100, view.getPhoto().getWidth());
        assertEquals(200, view.getPhoto().getHeight());
        assertEquals(Color.BLUE, pixel(5, 195));

        click(R.id.btnToolMove);
        // Moving uses raw deltas: going from (50,50) to (80,60) is 30 across and 10 down.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 80, 60);
        touch(MotionEvent.ACTION_UP, 80, 60);
        assertEquals(30f, view.getTranslationX(), 0.01);
        assertEquals(10f, view.getTranslationY(), 0.01);

        // Cancel brings back the original photo's pixels and resets the translation to zero.
        click(R.id.btnCancel);
        assertTrue(original.sameAs(view.getPhoto()));
        assertEquals(0f, view.getTranslationX(), 0.01);
        assertEquals(0f, view.getTranslationY(), 0.01);

        // With the panel closed a drag moves nothing.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 80, 60);
        assertEquals(0f, view.getTranslationX(), 0.01);
    }

    @Test
    public void unreadablePhotoToastsAndFinishes() {
        // A file that was never written; the activity is expected to show a toast and finish
        // rather than crash.
        start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg").getPath());
        assertTrue(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
