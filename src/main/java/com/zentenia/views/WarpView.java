/*
 * Shows a photo with a mask image laid over it, and can also render that overlay into a bitmap for
 * saving. setWarpBitmap keeps an untouched copy of the photo, loads the mask from a file and
 * builds a regular 101 by 101 vertex mesh over the photo. setBM with landmark points and a
 * rectangle then fits the mask's rectangle onto the bounds of the landmarks. Each onDraw copies
 * the untouched photo, paints the mask onto it when one is fitted, draws it scaled and centred,
 * and covers the margins in black. Dragging shifts the mask, and recalcAndDraw writes photo plus
 * mask into the bitmap returned by getWarpBitmap.
 */
package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class WarpView extends View {

    /**
     * The mesh has GRID cells in each direction, so 101 by 101 vertices, and mOrig holds their x,y
     * pairs in 20402 floats.
     */
    private static final int GRID = 100;
    private static final int WIDTH = GRID;
    private static final int HEIGHT = GRID;
    private static final int COUNT = (WIDTH + 1) * (HEIGHT + 1);
    /**
     * Landmark points; basicInit fills all 77 with zeros so drawDots can run before any landmarks
     * arrive, and setBM with points replaces the whole array.
     */
    static final int N_POINTS = 77;
    public PointF[] m_vPoint = new PointF[N_POINTS];
    private final float[] mOrig = new float[COUNT * 2];
    private Bitmap bitmap;
    private Paint pointPaint;
    private Paint paint;
    private Bitmap bitmapSave;
    private Paint rPaint;
    private Paint blackPaint;
    /**
     * Screen scale and centring offsets, recomputed on each on-screen draw.
     */
    private float sc = 1.0f;
    private float mdx = 0.0f;
    private float mdy = 0.0f;
    RectF rectBlack = new RectF();
    private Paint maskPaint;
    private Bitmap maskBmp;
    private Bitmap unchangedBitmap;
    /**
     * Mask-to-photo transform from setMaskName: the scale factors and offsets that land the mask
     * rectangle on the landmark bounds.
     */
    private float maskSX = 1.0f;
    private float maskSY = 1.0f;
    private float maskDX = 0.0f;
    private float maskDY = 0.0f;
    private RectF landmarkBounds = new RectF();
    private RectF maskBounds = new RectF();
    /**
     * Controls the mask on screen only; setWarpBitmap clears it, and setMaskName sets it when a
     * rectangle is given.
     */
    private boolean needDrawMask = false;
    /**
     * The touch-down point, and the drag offset from it in view pixels; the offset shifts the mask
     * in both drawing paths.
     */
    private float pxImage = 0;
    private float pyImage = 0;
    private float dxImage = 0;
    private float dyImage = 0;

    public WarpView(Context context) {
        super(context);
        basicInit();
    }

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basicInit();
    }

    public WarpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        basicInit();
    }

    public void setWarpBitmap(Bitmap bmp, String mask) {
        // bitmap is the working copy that each draw replaces, and unchangedBitmap is the source
        // that each on-screen draw starts from.
        bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        bmp.setHasAlpha(true);
        unchangedBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        unchangedBitmap.setHasAlpha(true);
        setMaskPath(mask);
        needDrawMask = false;
        // init must run after bitmap is set, because the mesh spans that bitmap's size; init also
        // creates paint, without which draw does nothing.
        init();

    }

    public void setMaskPath(String mask) {
        // decodeFile returns null for a path it cannot read, and the copy on the next line needs a
        // decoded bitmap.
        maskBmp = BitmapFactory.decodeFile(mask);
        maskBmp = maskBmp.copy(Bitmap.Config.ARGB_8888, true);
        maskBmp.setHasAlpha(true);
    }

    public Bitmap getWarpBitmap() {
        return bitmapSave;
    }

    private void basicInit() {
        for (int i = 0; i < N_POINTS; i++) m_vPoint[i] = new PointF(0, 0);
        rPaint = new Paint();
        rPaint.setColor(Color.RED);
        rPaint.setStyle(Paint.Style.STROKE);

        maskPaint = new Paint();
        maskPaint.setColor(Color.GREEN);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setTextSize(12);
    }

    private void init() {
        setFocusable(true);
        pointPaint = new Paint();
        pointPaint.setStrokeWidth(1);
        pointPaint.setColor(Color.BLACK);

        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);

        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);

        // Regular mesh grid spanning the whole bitmap
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        int index = 0;
        for (int i = 0; i <= HEIGHT; i++) {
            // Vertex (j, i) sits at j/100 of the width and i/100 of the height, so on an
            // 800-pixel-wide bitmap j = 50 gives x = 400. At these regular positions
            // drawBitmapMesh reproduces the photo without distortion.
            float y = i * h / HEIGHT;
            for (int j = 0; j <= WIDTH; j++) {
                float x = j * w / WIDTH;
                setXY(mOrig, index, x, y);
                index += 1;
            }
        }
    }

    public void restore() {
        // Rebuilds the paints and mesh for the current working bitmap and redraws; the drag offset
        // and mask fit are kept.
        init();
        invalidate();
    }

    private static void setXY(float[] array, int index, float x, float y) {
        array[index * 2 + 0] = x;
        array[index * 2 + 1] = y;
    }

    public void recalcAndDraw(Bitmap bitmap_) {
        // The old working and save bitmaps are recycled before fresh copies of bitmap_ replace
        // them; the save branch of draw then writes the mask into bitmapSave.
        disposeBitmaps();
        bitmap = bitmap_.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.setHasAlpha(true);
        bitmapSave = bitmap_.copy(Bitmap.Config.ARGB_8888, true);
        bitmapSave.setHasAlpha(true);
        draw(new Canvas(), true);
    }

    public void disposeBitmaps() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (bitmapSave != null && !bitmapSave.isRecycled()) {
            bitmapSave.recycle();
        }
    }

    public void draw(Canvas canvas, boolean isSave) {
        if (bitmap != null && !bitmap.isRecycled() && maskBmp != null) {
            if (paint == null) return;
            if (!isSave) {
                int displayWidth = getWidth();
                int displayHeight = getHeight();

                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();

                Log.d("skia", "displayWidth = " + displayWidth + " displayHeight = " + displayHeight
                        + " bmpWidth = " + bmpWidth + " bmpHeight" + bmpHeight);
                // The larger display side divided by the larger bitmap side gives the scale, and
                // the leftover space is split evenly: a 1000 by 1000 view and a 500 by 400 bitmap
                // give sc = 2, mdx = 0 and mdy = 100.
                sc = (float) Math.max(displayWidth, displayHeight) / Math.max(bmpWidth, bmpHeight);
                mdx = (displayWidth - bmpWidth * sc) / 2;
                mdy = (displayHeight - bmpHeight * sc) / 2;
                Log.d("skia", "mdx = " + mdx + " mdy = " + mdy);
                Matrix m = new Matrix();
                m.postScale(sc, sc);
                m.postTranslate(mdx, mdy);
                canvas.concat(m);
                Matrix m2 = new Matrix();
                // m2 translates by the drag plus maskDX/maskSX and then scales, so a mask point p
                // lands at p*maskSX + maskDX + dxImage*maskSX; with no drag, the left edge of the
                // mask rectangle falls on the landmark left edge.
                float scaleX = 1.0f / maskSX;
                float scaleY = 1.0f / maskSY;
                m2.postTranslate(dxImage + maskDX * scaleX, dyImage + maskDY * scaleY);
                m2.postScale(maskSX, maskSY);
                // Starting each frame from a fresh copy of the untouched photo keeps the mask from
                // piling up across redraws.
                bitmap = unchangedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmap.setHasAlpha(true);
                if (needDrawMask) {
                    Canvas c = new Canvas(bitmap);
                    c.drawBitmap(maskBmp, m2, null);
                }
                canvas.drawBitmapMesh(bitmap, WIDTH, HEIGHT, mOrig, 0, null, 0, null);
                // Cover the areas around the image with black bars
                Matrix invM = new Matrix(m);
                // The canvas already carries m, so each margin given in screen pixels is mapped
                // back through the inverse before drawing: with sc = 2 and mdy = 100, the top bar
                // from y 0 to 100 becomes y -50 to 0 in bitmap units.
                invM.invert(invM);
                rectBlack.set(0, 0, mdx, displayHeight);
                invM.mapRect(rectBlack);
                canvas.drawRect(rectBlack, blackPaint);
                rectBlack.set(displayWidth - mdx, 0, displayWidth, displayHeight);
                invM.mapRect(rectBlack);
                canvas.drawRect(rectBlack, blackPaint);
                rectBlack.set(0, 0, displayWidth, mdy);
                invM.mapRect(rectBlack);
                canvas.drawRect(rectBlack, blackPaint);
                rectBlack.set(0, displayHeight - mdy, displayWidth, displayHeight);
                invM.mapRect(rectBlack);
                canvas.drawRect(rectBlack, blackPaint);
            } else {
                // Copies bitmapSave, paints the mask onto the copy with the same drag offset as on
                // screen, and draws the copy back over bitmapSave.
                Canvas c = new Canvas(bitmapSave);
                Matrix m2 = new Matrix();
                float scaleX = 1.0f / maskSX;
                float scaleY = 1.0f / maskSY;
                m2.postTranslate(dxImage + maskDX * scaleX, dyImage + maskDY * scaleY);
                m2.postScale(maskSX, maskSY);
                // Unlike on screen, the save path draws the mask whether or not needDrawMask is
                // set, onto the bitmap given to recalcAndDraw.
                bitmap = bitmapSave.copy(Bitmap.Config.ARGB_8888, true);
                bitmap.setHasAlpha(true);
                Canvas maskCanvas = new Canvas(bitmap);
                maskCanvas.drawBitmap(maskBmp, m2, null);
                c.drawBitmap(bitmap, 0, 0, null);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw(canvas, false);
    }

    void drawDots(Canvas canvas) {
        for (int i = 0; i < m_vPoint.length; i++) {
            canvas.drawCircle((int) m_vPoint[i].x, (int) m_vPoint[i].y, 2 * getResources()
                    .getDisplayMetrics().density, rPaint);
        }
    }

    public void clearBitmap() {
        disposeBitmaps();
    }

    public void setBM(Bitmap bmp, String mask) {
        setWarpBitmap(bmp, mask);
    }

    private PointF[] generatePoints(int[] points) {
        PointF[] pointF = new PointF[N_POINTS];
        // Each pair of ints becomes one point, so 154 values fill all 77 entries, and fewer leave
        // the remaining entries null.
        for (int i = 0; i < points.length / 2; i++) {
            pointF[i] = new PointF();
            pointF[i].x = points[i * 2];
            pointF[i].y = points[i * 2 + 1];
        }
        return pointF;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The offset is measured from the latest touch-down, so a new drag restarts from zero on
        // its first move instead of adding to the previous one. Secondary-pointer actions carry
        // index bits in getAction and match neither branch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pxImage = event.getX();
            pyImage = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dxImage = event.getX() - pxImage;
            dyImage = event.getY() - pyImage;
        }
        invalidate();
        return true;
    }

    public void resetShift() {
        // Clears the drag so the mask returns to its fitted place; no redraw is requested.
        pxImage = 0.0f;
        pyImage = 0.0f;
        dxImage = 0;
        dyImage = 0;
    }

    private RectF searchBoundsPhoto(PointF[] m_vPoint) {
        // Starts from 9999 and -9999 sentinels and scans only the first half of the array, 38 of
        // 77 points with integer division. Those entries must be non-null, so setBM needs at least
        // 76 ints.
        RectF boundRect = new RectF(9999f, 9999f, -9999f, -9999f);
        for (int i = 0; i < m_vPoint.length / 2; i++) {
            if (boundRect.left > m_vPoint[i].x) boundRect.left = m_vPoint[i].x;
            if (boundRect.top > m_vPoint[i].y) boundRect.top = m_vPoint[i].y;
            if (boundRect.right < m_vPoint[i].x) boundRect.right = m_vPoint[i].x;
            if (boundRect.bottom < m_vPoint[i].y) boundRect.bottom = m_vPoint[i].y;
        }
        return boundRect;
    }

    public void setMaskName(String maskName, RectF rect) {
        maskBounds = rect;
        if (maskBounds != null) {
            // Landmark bounds from 100 to 300 and a mask rect from 50 to 150 give maskSX = 2 and
            // maskDX = 100 - 50*2 = 0, so mask x 50 maps to 100 and 150 maps to 300. A null rect
            // turns the on-screen mask off.
            maskSX = landmarkBounds.width() / maskBounds.width();
            maskSY = landmarkBounds.height() / maskBounds.height();
            maskDX = landmarkBounds.left - maskBounds.left * maskSX;
            maskDY = landmarkBounds.top - maskBounds.top * maskSY;
            needDrawMask = true;
        } else
            needDrawMask = false;
    }

    public void setBM(Bitmap bmp, int[] points, String mask, RectF rect) {
        // Only the landmarks and the mask fit change here. The photo and mask file come from the
        // two-argument setBM, which also clears needDrawMask, so that call must come first.
        m_vPoint = generatePoints(points);
        landmarkBounds = searchBoundsPhoto(m_vPoint);
        setMaskName(mask, rect);
    }
}
