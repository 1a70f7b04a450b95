/*
 * Draws one bitmap scaled to fit and centred, with editable strokes over it, and has three touch
 * modes set by the caller: off, painting (pencil or eraser) and moving. Strokes live in two
 * parallel lists, one holding a path and the other its own paint, and count marks how many are
 * live. undo and redo only move count, a new stroke cuts off the redo tail, and applyStrokes bakes
 * the live strokes into a new photo. The fit matrix is rebuilt on every draw and touch, so it
 * follows size changes.
 */
package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a photo fit-centred. While painting, finger strokes are kept in the photo's pixel
 * coordinates, so applyStrokes can draw them into the photo as they were seen. While moving,
 * a drag moves the whole view (its translation).
 */
public class ProcessingView extends View {

    private Bitmap photo;
    /**
     * Maps photo pixels to view pixels, and inverse maps touches back to photo pixels;
     * updateMatrix rebuilds both.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pencilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * paths and paints always grow and shrink together, with index i of one belonging to index i
     * of the other, and 0 <= count <= paths.size() holds throughout.
     */
    private final List<Path> paths = new ArrayList<Path>();
    private final List<Paint> paints = new ArrayList<Paint>();
    /**
     * Strokes shown; the ones after it are there for redo.
     */
    private int count = 0;
    private boolean painting = false;
    private boolean erasing = false;
    private boolean moving = false;
    private float lastX;
    private float lastY;

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pencilPaint.setColor(Color.RED);
        pencilPaint.setStyle(Paint.Style.STROKE);
        pencilPaint.setStrokeCap(Paint.Cap.ROUND);
        pencilPaint.setStrokeJoin(Paint.Join.ROUND);
        // The eraser clears the strokes' own layer, never the photo under it.
        eraserPaint.set(pencilPaint);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
        invalidate();
    }

    /**
     * Each change of mode starts with the pencil.
     */
    public void setPainting(boolean painting) {
        this.painting = painting;
        erasing = false;
    }

    public void setErasing(boolean erasing) {
        this.erasing = erasing;
    }

    public void setMoving(boolean moving) {
        // onTouchEvent checks moving before painting, so with both on, a drag moves the view.
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    /**
     * For example, with two strokes and count 2, three undos leave count at 0, and one redo makes
     * it 1, showing only the first stroke. The strokes themselves stay until a new stroke or
     * clearStrokes.
     */
    public void undo() {
        if (count > 0)
            count--;
        invalidate();
    }

    public void redo() {
        if (count < paths.size())
            count++;
        invalidate();
    }

    public void clearStrokes() {
        paths.clear();
        paints.clear();
        count = 0;
        invalidate();
    }

    /**
     * Draws the shown strokes into a copy of the photo, which then replaces it, and drops them.
     */
    public void applyStrokes() {
        // Needs a photo. The copy is a mutable ARGB_8888 bitmap so a Canvas can draw on it, and no
        // matrix is needed because strokes are already in photo pixels.
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        drawStrokes(new Canvas(result));
        setPhoto(result);
        // Cleared after baking so the same strokes are not drawn again on top of the new photo.
        clearStrokes();
    }

    private void drawStrokes(Canvas canvas) {
        // The strokes go into their own offscreen layer, so the eraser's CLEAR wipes earlier
        // strokes only there. The layer is then composited, leaving the pixels underneath
        // untouched.
        canvas.saveLayer(null, null);
        for (int i = 0; i < count; i++)
            canvas.drawPath(paths.get(i), paints.get(i));
        canvas.restore();
    }

    private void updateMatrix() {
        // For example, a 1080x1920 view and a 200x100 photo give scale min(5.4, 19.2) = 5.4. The
        // photo then fills 1080x540 and is shifted down (1920 - 540) / 2 = 690 to centre it.
        float scale = Math.min((float) getWidth() / photo.getWidth(), (float) getHeight() / photo.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - photo.getWidth() * scale) / 2, (getHeight() - photo.getHeight() * scale) / 2);
        // inverse is what turns touch points into photo coordinates.
        matrix.invert(inverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (photo == null)
            return;
        updateMatrix();
        // The canvas is then concatenated with the same matrix, so strokes in photo coordinates
        // land exactly on the photo. save and restore keep that transform out of any later
        // drawing.
        canvas.drawBitmap(photo, matrix, photoPaint);
        canvas.save();
        canvas.concat(matrix);
        drawStrokes(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when no mode is on lets the touch pass to whatever lies beneath.
        if (photo == null || !(painting || moving))
            return false;
        if (moving) {
            // Raw coordinates, since the view itself moves under the finger.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                setTranslationX(getTranslationX() + event.getRawX() - lastX);
                setTranslationY(getTranslationY() + event.getRawY() - lastY);
            }
            // Stored on every event, including ACTION_DOWN, so each move is measured from the
            // previous event. For example, raw x 50 and then 80 adds 30 to the translation.
            lastX = event.getRawX();
            lastY = event.getRawY();
            return true;
        }
        // Rebuilt here as well as in onDraw, so a touch maps correctly even if the view's size
        // changed since the last draw.
        updateMatrix();
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new stroke drops the strokes kept for redo.
            while (paths.size() > count) {
                paths.remove(paths.size() - 1);
                paints.remove(paints.size() - 1);
            }
            // Each stroke gets its own copy of the current paint, so switching between pencil and
            // eraser later leaves earlier strokes unchanged.
            Paint paint = new Paint(erasing ? eraserPaint : pencilPaint);
            // About 12 screen pixels wide, whatever the photo's size.
            paint.setStrokeWidth(12 * inverse.mapRadius(1));
            Path path = new Path();
            path.moveTo(p[0], p[1]);
            paths.add(path);
            paints.add(paint);
            count++;
        }
        // The first point too, so a tap leaves a dot.
        paths.get(count - 1).lineTo(p[0], p[1]);
        invalidate();
        return true;
    }
}
