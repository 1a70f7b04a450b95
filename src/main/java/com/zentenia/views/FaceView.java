/*
 * Displays a face photo and paints makeup and accessory layers over it: recoloured lips, replaced
 * eyes, eyebrows, eye shadows, eyelashes, blush, beard, mustache and hair. The inner Img class
 * owns one decoded bitmap with its centre, scale, angle and unrotated box in view pixels. FaceView
 * keeps one Img per layer together with the shared landmark array facePoints and the landmark box
 * faceBounds, both in face-bitmap pixels. Landmarks are mapped onto the screen with the face Img's
 * real scale, the horizontal gap left by centring it, and its top edge. addFace needs a measured
 * view and must succeed before overlays can be placed over the face; a hair request made earlier
 * is queued and replayed. A MultiTouchController moves, scales and rotates the layer chosen by
 * mode.
 */
package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zentenia.core.Image2;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.filters.HsvFilter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.metalev.multitouch.controller.MultiTouchController;

/**
 * Custom view that is also the canvas side of a MultiTouchController over Img layers: the
 * controller asks which layer a touch targets, reads that layer's position and scale, and writes
 * new values back through setPositionAndScale.
 */
public class FaceView extends View implements MultiTouchController.MultiTouchObjectCanvas<FaceView.Img> {

    /**
     * One movable bitmap layer. It keeps the decoded drawable, the source pixel size from a
     * bounds-only decode, the drawable's intrinsic size, and the centre, scale and angle set by
     * setPos together with the box they imply. The box is in view pixels and ignores rotation;
     * rotation is applied only at draw time, around the box centre.
     */
    public class Img {
        private double angle;
        /**
         * The layer's picture. It is null before any load and after unload, and draw treats null
         * as nothing to paint.
         */
        private Drawable drawable;
        private double centerX;
        private double centerY;
        private double scaleX;
        private double scaleY;
        private int width;
        private int height;
        private int displayWidth;
        private int displayHeight;
        /**
         * Unrotated bounding box in view pixels, kept in step with centre and scale by setPos.
         * containsPoint, drawing and FaceView's landmark mapping all read it.
         */
        private double minX;
        private double maxX;
        private double minY;
        private double maxY;
        private Context context;
        private Bitmap bmpDrawable;
        /**
         * Pixel size reported by the bounds-only decode. getRealScaleX and getRealScaleY compare
         * it with the drawable's intrinsic size.
         */
        double srcWidth;
        double srcHeight;
        /**
         * Ratio of the horizontal to the vertical overlay scale, set by load. It stays 1.0 for
         * images fitted to the view, and drawMultiply multiplies the vertical box edges by it.
         */
        double ks = 1.0;

        public Img(Context context) {
            this.context = context;
        }

        /**
         * Replaces only the picture. Size, centre, scale and box keep the values from the earlier
         * load or setPos, so the new bitmap is stretched into the old box; srcWidth and srcHeight
         * are refreshed from the new file.
         */
        public void changeImage(String imagePath, int alpha) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so srcWidth and srcHeight are the file's
            // pixel size. The second decode builds the bitmap that is actually shown.
            opts.inJustDecodeBounds = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeFile(imagePath, opts);
            srcHeight = opts.outHeight;
            srcWidth = opts.outWidth;

            BitmapFactory.Options opts1 = new BitmapFactory.Options();
            opts1.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmpDrawable = BitmapFactory.decodeFile(imagePath, opts1);
            drawable = new BitmapDrawable(context.getResources(), bmpDrawable);
            drawable.setAlpha(alpha);
        }

        /**
         * Decodes the picture and places it. With a null faceRect the picture is fitted inside w
         * by h and centred. Otherwise it is placed over the face from the mask rectangle,
         * FaceView's faceBounds and the face Img; faceRect itself is only tested for null. Returns
         * the scaled width and height in view pixels. The second case reads the face Img, so the
         * face must already be loaded.
         */
        public Point load(String imagePath, int alpha, double[] faceRect, int w, int h, Point faceDisplaySize, RectF mask) {
            double sX;
            double sY;
            displayWidth = w;
            displayHeight = h;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeFile(imagePath, opts);
            srcHeight = opts.outHeight;
            srcWidth = opts.outWidth;

            BitmapFactory.Options opts1 = new BitmapFactory.Options();
            opts1.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeFile(imagePath, opts1);
            drawable = new BitmapDrawable(context.getResources(), bmp);
            drawable.setAlpha(alpha);

            // Intrinsic size of the drawable, which is what the scale factors multiply. It can
            // differ from srcWidth and srcHeight, and the real-scale getters convert between the
            // two.
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
            if (faceRect == null) {
                // Uniform fit: the smaller of the two ratios keeps the whole picture inside the
                // view. Example: a 540 by 720 image in a 1080 by 1920 view gives min(2.0, 2.67) =
                // 2.0 and a centre of (540, 960). The box then runs from (0, 240) to (1080, 1680),
                // and the method returns (1080, 1440).
                float scale = Math.min((float) (displayWidth / (width * 1.0)), (float) (displayHeight / (height * 1.0)));
                sX = scale;
                sY = sX;
                double x = (float) (displayWidth * 0.5);
                double y = (float) (displayHeight * 0.5);
                Log.d("FaceInHole", "sc = " + scale);
                setPos(x, y, sX, sY, 0);
            } else {
                // faceBounds is in face-bitmap pixels. Multiplying by the face's real scale turns
                // it into view pixels measured from the face image's top-left corner. Example:
                // left 100 and width 200 with a real scale of 1.5 give left 150 and width 300.
                RectF faceViewBounds = new RectF((float) (FaceView.this.faceBounds.left * FaceView.this.face.getRealScaleX()),
                        (float) (FaceView.this.faceBounds.top * FaceView.this.face.getRealScaleY()),
                        (float) (FaceView.this.faceBounds.right * FaceView.this.face.getRealScaleX()),
                        (float) (FaceView.this.faceBounds.bottom * FaceView.this.face.getRealScaleY()));

                // The mask rectangle is divided by 800 into fractions, and these are then
                // multiplied by the face box size. Example: mask left 400 in a 200-pixel-wide face
                // box starting at x 50 gives overlayMinX = 50 + 0.5 * 200 = 150.
                RectF maskFractions = new RectF(mask.left / 800.0f, mask.top / 800.0f, mask.right / 800.0f, mask.bottom / 800.0f);

                double overlayMinX = faceViewBounds.left + ((double) maskFractions.left) * faceViewBounds.width();
                double overlayMinY = faceViewBounds.top + ((double) maskFractions.top) * faceViewBounds.height();
                double overlayMaxX = faceViewBounds.left + ((double) maskFractions.right) * faceViewBounds.width();
                double overlayMaxY = faceViewBounds.top + ((double) maskFractions.bottom) * faceViewBounds.height();

                FaceView.this.maskDX = FaceView.this.faceBounds.left - mask.left * FaceView.this.maskSX;
                FaceView.this.maskDY = FaceView.this.faceBounds.top - mask.top * FaceView.this.maskSY;

                // Source pixels per mask unit: a faceBounds 200 pixels wide over a mask 400 units
                // wide gives maskSX = 0.5.
                FaceView.this.maskSX = FaceView.this.faceBounds.width() / mask.width();
                FaceView.this.maskSY = FaceView.this.faceBounds.height() / mask.height();

                // Centre of the overlay box plus the horizontal gap left when the face image is
                // centred in the view. Continuing the example, mask fractions 0.25 and 0.75 give
                // 225 and 375, so the centre is 300. With the view 1080 wide and the face 960 wide
                // the shift is 60, so x = 360.
                double x = (float) ((overlayMaxX + overlayMinX) / 2.0) + (((float) FaceView.this.getWidth() - (float) (face.width * face.getScaleX())) / 2.0f);
                // The vertical offset is the face box's top edge, so y is the overlay centre
                // measured down from the top of the face image.
                double y = FaceView.this.face.minY + (float) ((overlayMaxY + overlayMinY) / 2.0);
                // Overlay scale is the mask-to-face ratio times the face's own display scale: 0.5
                // times a face scale of 1.333 gives about 0.667.
                sX = FaceView.this.maskSX * face.getScaleX();
                sY = FaceView.this.maskSY * face.getScaleY();
                // The overlay is placed with sX on both axes. The ratio sX / sY is kept in ks for
                // drawMultiply, and the returned size still uses sY for the height.
                ks = sX / sY;
                setPos(x, y, sX, sX, 0);
            }
            return new Point((int) (sX * width), (int) (sY * height));
        }

        /**
         * Recycles the decoded bitmap and drops the drawable, so later calls to draw return
         * without painting. Every drawable this file assigns to an Img is a BitmapDrawable, so the
         * cast holds for them.
         */
        public void unload() {
            if (drawable == null) return;
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable != null) {
                Bitmap bmp = bitmapDrawable.getBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            drawable = null;
        }

        /**
         * Adapter for the touch controller. While the UI_MODE_ANISOTROPIC_SCALE bit is clear in
         * mUIMode, which holds only UI_MODE_ROTATE, the single uniform scale feeds both axes. The
         * result is whatever the private setPos accepts.
         */
        public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) {
            return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(),
                    (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale(),
                    (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale(), newImgPosAndScale.getAngle());
        }

        /**
         * Commits a new centre, scale and angle only when the resulting box still overlaps the
         * area 0..displayWidth by 0..displayHeight. Otherwise nothing changes and false is
         * returned. Example: on a 1080-wide display, centre x 1200 with a half width of 100 gives
         * minX 1100 > 1080, so the move is rejected.
         */
        private boolean setPos(double centerX, double centerY, double scaleX, double scaleY, double angle) {
            // width / 2 is integer division done before scaling, so an odd width such as 101
            // contributes a half width of 50.
            double ws = (width / 2) * scaleX;
            double hs = (height / 2) * scaleY;
            double newMinX = centerX - ws;
            double newMinY = centerY - hs;
            double newMaxX = centerX + ws;
            double newMaxY = centerY + hs;
            // reject positions where the image lies completely outside the display
            if (newMinX > displayWidth
                    || newMaxX < 0
                    || newMinY > displayHeight
                    || newMaxY < 0) return false;
            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;
            minX = newMinX;
            minY = newMinY;
            maxX = newMaxX;
            maxY = newMaxY;
            return true;
        }

        /**
         * Hit test against the unrotated box, inclusive on every edge. For a rotated layer, the
         * corners of the box that lie outside the turned picture still count as hits.
         */
        public boolean containsPoint(float touchX, float touchY) {
            return touchX >= minX && touchX <= maxX && touchY >= minY && touchY <= maxY;
        }

        /**
         * Two-step blend. The layer's own bitmap is drawn rotated about its box centre, in OVERLAY
         * mode with the brightness colour matrix, into a box whose top and bottom are multiplied
         * by ks. After the rotation is undone, the bitmap of the drawable argument is drawn into
         * rect in MULTIPLY mode. The parameter named drawable hides the field, so this.drawable is
         * the layer and drawable is the second picture.
         */
        public void drawMultiply(Canvas canvas, Drawable drawable, Rect rect) {
            canvas.save();
            double ccx = ((maxX + minX) / 2);
            double ccy = ((maxY + minY) / 2);
            this.drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
            // Translating, rotating and translating back turns the canvas about the box centre
            // instead of its origin. angle is kept in radians and the canvas takes degrees, so 0.5
            // pi becomes 90.
            canvas.translate((float) ccx, (float) ccy);
            canvas.rotate((float) (this.angle * 180.0 / Math.PI));
            canvas.translate((float) -ccx, (float) -ccy);
            Paint paint = new Paint();

            Paint multiplyPaint = new Paint();
            Bitmap bmp = ((BitmapDrawable) (this.drawable)).getBitmap();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setScale(brightness, brightness, brightness, 1.0f);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

			// With ks = 1.0 this is just the box. Otherwise both vertical edges are scaled: minY
			// 200 and maxY 600 with ks 1.1 become 220 and 660.
			canvas.drawBitmap(bmp, null, new Rect((int) minX,(int)(minY*ks),(int) maxX,(int)(maxY*ks)), paint);
            canvas.restore();

            // Drawn after restore, so this second bitmap is neither rotated nor stretched by ks.
            Bitmap multiplyBitmap = ((BitmapDrawable) drawable).getBitmap();
            multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            canvas.drawBitmap(multiplyBitmap, null, rect, multiplyPaint);
        }

        /**
         * Paints the layer with its drawable bounds set to the current box and the canvas rotated
         * about the box centre. save and restore keep the rotation from leaking into later layers.
         * alpha is set on every call, so the value from the last call is the one that applies.
         */
        public void draw(final Canvas canvas, boolean applyBrightness, int alpha) {
            if (this.drawable == null) {
                return; // Nothing to draw
            }
            canvas.save();
            final double ccx = ((maxX + minX) / 2);
            final double ccy = ((maxY + minY) / 2);
            this.drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
            // Once set, the colour filter stays on the drawable for later draws with applyBrightness
            // false.
            if (applyBrightness) {
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setScale(brightness, brightness, brightness, 1.0f);
                this.drawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            }
            this.drawable.setAlpha(alpha);
            canvas.translate((float) ccx, (float) ccy);
            canvas.rotate((float) (this.angle * 180.0 / Math.PI));
            canvas.translate((float) -ccx, (float) -ccy);
            this.drawable.draw(canvas);
            canvas.restore();
        }

        // ------------- Color Matrix Manipulation Routines ------------------
        // adjusting the hue
        public void adjustHue(ColorMatrix cm, float value) {
            // value is in degrees, clamped to -180..180 and turned into radians. 90 becomes pi/2,
            // so cosVal is 0 and sinVal is 1; 270 is clamped to 180.
            value = cleanValue(value, 180f) / 180f * (float) Math.PI;
            // A zero angle leaves cm unchanged.
            if (value == 0) return;
            float cosVal = (float) Math.cos(value);
            float sinVal = (float) Math.sin(value);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            // Hue rotation built from cosVal, sinVal and the lumR, lumG and lumB weights. At angle
            // zero the first three rows reduce to the identity: for example, row one gives lumR +
            // (1 - lumR) = 1 and zeros elsewhere.
            float[] mat = new float[]
                    {
                            lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                            0, 0, 0, 1f, 0,
                            0, 0, 0, 0, 1f};
            // postConcat applies the rotation after whatever cm already holds.
            cm.postConcat(new ColorMatrix(mat));
        }

        /**
         * Clamps p_val into -p_limit..p_limit, so 200 with a limit of 180 gives 180.
         */
        private float cleanValue(float p_val, float p_limit) {
            return Math.min(p_limit, Math.max(-p_limit, p_val));
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public double getScaledWidth() {
            return width * scaleX;
        }

        public double getScaledHeight() {
            return height * scaleY;
        }

        public double getCenterX() {
            return centerX;
        }

        public double getCenterY() {
            return centerY;
        }

        public double getScaleX() {
            return scaleX;
        }

        public double getKS() {
            return ks;
        }

        public double getScaleY() {
            return scaleY;
        }

        /**
         * Factor from face-bitmap pixels to view pixels: scaleX divided by srcWidth / width.
         * Example: srcWidth 1000, intrinsic width 500 and scaleX 2 give 2 / 2 = 1.0. Landmark
         * coordinates are multiplied by this factor throughout FaceView.
         */
        public double getRealScaleX() {
            Log.d("FaceInHole", "srcWidth = " + srcWidth + " width = " + width + "srcWidth / width = " + srcWidth / width);
            return scaleX / (srcWidth / width);
        }

        /**
         * The same conversion for the vertical axis, using srcHeight and the intrinsic height.
         */
        public double getRealScaleY() {
            Log.d("FaceInHole", "srcHeight = " + srcHeight + " height = " + height + " srcHeight / height = " + srcHeight / height);
            return scaleY / (srcHeight / height);
        }

        public double getSrcWidth() {
            return srcWidth;
        }

        public double getSrcHeight() {
            return srcHeight;
        }

        public double getAngle() {
            return angle;
        }

        public double getMinX() {
            return minX;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxY() {
            return maxY;
        }

        public double getDisplayWidth() {
            return displayWidth;
        }

        public double getDisplayHeight() {
            return displayHeight;
        }
    }

    /**
     * Used for resources, for creating Img layers, and for the external files directory that holds
     * the scratch images passed to ImageProcessing.
     */
    private Context context;

    /**
     * Main constructor; the two shorter ones chain here.
     */
    public FaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        basicInit();
    }

    /**
     * Resets every makeup setting to its default and unloads the hair, blush, beard, mustache and
     * effect layers. The face and its landmarks are kept, so the photo is still drawn afterwards.
     */
    public void clear() {
        enableChangeLips = false;
        lipsColor = 0;
        eyelashesColor = 0;
        skinAlpha = -1.0f;
        eyePosition = -1;
        isWomanEyes = true;
        eyebrowsIdLeft = 0;
        eyebrowsIdRight = 0;
        eyeshadowsIdLeft = 0;
        eyeshadowsIdRight = 0;
        eyelashesIdLeft = 0;
        eyelashesIdRight = 0;
        if (this.hair != null) {
            this.hair.unload();
            this.hair = null;
        }
        if (this.blush != null) {
            this.blush.unload();
            this.blush = null;
        }
        if (this.beard != null) {
            this.beard.unload();
            this.beard = null;
        }
        if (this.mustache != null) {
            this.mustache.unload();
            this.mustache = null;
        }
        if (this.effect != null) {
            this.effect.unload();
            this.effect = null;
        }
        this.eyeDrawableLeft = null;
        this.eyeDrawableRight = null;
        this.invalidate();
    }

    /**
     * Only MODE_HAIR, MODE_BLUSH, MODE_BEARD and MODE_MUSTACHE map to a draggable layer in
     * getDraggableObjectAtPoint. The other modes leave touches without a target.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_EYE = 1;
    public static final int MODE_EYEBROWS = 2;
    public static final int MODE_EYESHADOWS = 3;
    public static final int MODE_EYELASHES = 4;
    public static final int MODE_LIPS = 5;
    public static final int MODE_HAIR = 6;
    public static final int MODE_BLUSH = 7;
    public static final int MODE_BEARD = 8;
    public static final int MODE_MUSTACHE = 9;

    private int mode = MODE_NONE;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Bounding box of the landmarks, starting from an inverted 9999 / -9999 sentinel so that the
     * first point sets every edge. Only indices below points.length / 2 are scanned; with the
     * 77-entry array from generatePoints that is indices 0 to 37. An empty array returns the
     * inverted sentinel box.
     */
    private RectF searchBoundsPhoto(PointF[] points) {
        RectF maxRect = new RectF(9999, 9999, -9999, -9999);
        for (int i = 0; i < points.length / 2; i++) {
            if (maxRect.left > points[i].x) {
                maxRect.left = points[i].x;
            }
            if (maxRect.top > points[i].y) {
                maxRect.top = points[i].y;
            }
            if (maxRect.right < points[i].x) {
                maxRect.right = points[i].x;
            }
            if (maxRect.bottom < points[i].y) {
                maxRect.bottom = points[i].y;
            }
        }
        return maxRect;
    }

    /**
     * Turns interleaved x, y values into landmarks: pointCoords[2i] and pointCoords[2i + 1] become
     * point i. The result always has N_POINTS slots. With fewer than 154 values the remaining
     * slots stay null; with more, the loop indexes past the array and throws.
     */
    private PointF[] generatePoints(int[] pointCoords) {
        PointF[] facePoints = new PointF[FaceView.N_POINTS];
        for (int i = 0; i < pointCoords.length / 2; i++) {
            facePoints[i] = new PointF();
            facePoints[i].x = pointCoords[i * 2];
            facePoints[i].y = pointCoords[i * 2 + 1];
        }
        return facePoints;
    }

    /**
     * Chains to the three-argument constructor, which already runs basicInit. Calling it again
     * rebuilds the paints and resets every landmark to (0, 0); the two-argument constructor does
     * the same.
     */
    public FaceView(Context context) {
        this(context, null);
        this.context = context;
        basicInit();
    }

    public FaceView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        this.context = context;
        basicInit();
    }

    /**
     * The warp grid has GRID cells per side, so it has 101 by 101 vertices: COUNT = 10201, and
     * mOrig holds 20402 floats.
     */
    private static final int GRID = 100;
    private static final int WIDTH = GRID;
    private static final int HEIGHT = GRID;
    private static final int COUNT = (WIDTH + 1) * (HEIGHT + 1);

    private final float[] mOrig = new float[COUNT * 2]; // x,y pairs of the warp grid vertices

    /**
     * Number of landmark slots. The accessors below read fixed indices up to 76, so a shorter
     * landmark array would fail there.
     */
    static final int N_POINTS = 77;
    /**
     * Shared landmark array in face-bitmap pixels. It starts as 77 points at (0, 0) and is
     * replaced by addHair and addBlush; draw and every region helper read it.
     */
    public PointF[] facePoints = new PointF[N_POINTS];
    /**
     * Turns touch events into calls on the MultiTouchObjectCanvas methods at the end of this
     * class.
     */
    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);
    private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();

    private Paint pointPaint;
    private Paint pointSDVPaint;

    private Paint rPaint;
    private Paint bPaint;

    /**
     * Bit set of gesture options: UI_MODE_ROTATE (1) enables rotation, and
     * UI_MODE_ANISOTROPIC_SCALE (2) enables separate x and y scales. Only the rotate bit is set,
     * so pinches scale uniformly.
     */
    private int mUIMode = UI_MODE_ROTATE;

    private static final int UI_MODE_ROTATE = 1;
    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

    /**
     * Factor for red, green and blue in the colour matrix built by Img.draw, when applyBrightness
     * is true, and by drawMultiply. 1.0 leaves colours unchanged.
     */
    private float brightness = 1.0f;

    /**
     * -1 means no skin step. drawEyeBrow runs that step only while this value is above zero, and
     * passes it to ImageProcessing.blur cast to int.
     */
    private float skinAlpha = -1.0f;

    private float hue = 0.0f;
    private float saturation = 1.0f;
    private float temperature = 0.0f;
    /**
     * Lip colour strength on a 0..255 scale. drawLips divides it by 255, so the default 255 gives
     * 1.0.
     */
    private float lipsAlpha = 255.0f;
    private int lipsColor = 0;
    private int eyelashesColor = 0;
    private Paint blackPaint = new Paint();

    /**
     * Sets up the black background and the paints, and resets all landmarks to (0, 0). blackPaint
     * fills the strips above and below the face at the end of draw.
     */
    private void basicInit() {
        setBackgroundColor(Color.BLACK);

        this.blackPaint.setColor(Color.BLACK);
        this.blackPaint.setStyle(Paint.Style.FILL);
        this.blackPaint.setAntiAlias(false);
        this.blackPaint.setDither(true);

        for (int i = 0; i < N_POINTS; i++) {
            this.facePoints[i] = new PointF(0, 0);
        }

        rPaint = new Paint();
        rPaint.setColor(Color.RED);
        rPaint.setStyle(Paint.Style.STROKE);

        bPaint = new Paint();
        bPaint.setColor(Color.BLUE);
        bPaint.setStyle(Paint.Style.STROKE);

        pointPaint = new Paint();
        pointPaint.setStrokeWidth(1);
        pointPaint.setColor(Color.BLACK);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);

        pointSDVPaint = new Paint();
        pointSDVPaint.setStrokeWidth(1);
        pointSDVPaint.setColor(Color.RED);
        pointSDVPaint.setStrokeCap(Paint.Cap.ROUND);
        pointSDVPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Recycles the bitmaps of the hair, blush, beard, mustache and face layers but keeps the
     * references. Because the face drawable is then null, draw returns before painting anything.
     */
    public void unloadAll() {
        if (this.hair != null) {
            this.hair.unload();
        }
        if (this.blush != null) {
            this.blush.unload();
        }
        if (this.beard != null) {
            this.beard.unload();
        }
        if (this.mustache != null) {
            this.mustache.unload();
        }
        if (this.face != null) {
            this.face.unload();
        }
    }

    /**
     * With null bounds and an existing hair layer, only the picture is swapped and its position
     * and scale are kept. Otherwise a new Img replaces the field. With bounds, it is placed over
     * the face through load; with null bounds and no earlier layer, it only gets a picture, and
     * its box keeps the zero defaults. Placement needs the face loaded and faceBounds set.
     */
    public void changeHair(String pathToHair, RectF hairBounds) {
        if (hairBounds == null) {
            if (this.hair != null) {
                this.hair.changeImage(pathToHair, 255);
                this.invalidate();
                return;
            }
        }
        this.hairBounds = hairBounds;
        Img hair = new Img(this.context);
        // load only checks this array for null; the placement itself reads faceBounds.
        double[] parameters = new double[]{this.faceBounds.left, this.faceBounds.top, this.faceBounds.width(), this.faceBounds.height()};
        if (hairBounds != null) {
            hair.load(pathToHair, 255, parameters, getWidth(), getHeight(), faceDisplaySize, hairBounds);
        } else {
            hair.changeImage(pathToHair, 255);
        }
        this.hair = hair;
    }
    /**
     * Same flow as changeHair, for the blush layer.
     */
    public void changeBlush(String pathToBlush, RectF blushBounds) {
        if (blushBounds == null) {
            if (this.blush != null) {
                this.blush.changeImage(pathToBlush, 255);
                this.invalidate();
                return;
            }
        }
        this.blushBounds = blushBounds;
        Img blush = new Img(this.context);
        double[] parameters = new double[]{this.faceBounds.left, this.faceBounds.top, this.faceBounds.width(), this.faceBounds.height()};
        if (blushBounds != null) {
            blush.load(pathToBlush, 255, parameters, getWidth(), getHeight(), faceDisplaySize, blushBounds);
        } else {
            blush.changeImage(pathToBlush, 255);
        }
        this.blush = blush;
    }
    private RectF beardBounds;
    /**
     * Same flow as changeHair, for the beard layer.
     */
    public void changeBeard(String pathToBeard, RectF beardBounds) {
        if (beardBounds == null) {
            if (this.beard != null) {
                this.beard.changeImage(pathToBeard, 255);
                this.invalidate();
                return;
            }
        }
        this.beardBounds = beardBounds;
        Img beard = new Img(this.context);
        double[] parameters = new double[]{this.faceBounds.left, this.faceBounds.top, this.faceBounds.width(), this.faceBounds.height()};
        if (beardBounds != null) {
            beard.load(pathToBeard, 255, parameters, getWidth(), getHeight(), faceDisplaySize, beardBounds);
        } else {
            beard.changeImage(pathToBeard, 255);
        }
        this.beard = beard;
    }
    private RectF mustacheBounds;
    /**
     * Same flow as changeHair, for the mustache layer.
     */
    public void changeMustache(String path, RectF bounds) {
        if (bounds == null) {
            if (this.mustache != null) {
                this.mustache.changeImage(path, 255);
                this.invalidate();
                return;
            }
        }
        this.mustacheBounds = bounds;
        Img mustache = new Img(this.context);
        double[] parameters = new double[]{this.faceBounds.left, this.faceBounds.top, this.faceBounds.width(), this.faceBounds.height()};
        if (bounds != null) {
            mustache.load(path, 255, parameters, getWidth(), getHeight(), faceDisplaySize, bounds);
        } else {
            mustache.changeImage(path, 255);
        }
        this.mustache = mustache;
    }

    private int eyePosition = -1;
    private boolean isWomanEyes = true;
    /**
     * Returns early when neither value changes, so repeated calls do not trigger a redraw. An
     * eyePosition of 0 or -1 makes drawEye skip; any other value names the eye image file.
     */
    public void changeEyePosition(int eyePosition, boolean isWomanEyes) {
        if (this.eyePosition == eyePosition && this.isWomanEyes == isWomanEyes) {
            return;
        }
        this.eyePosition = eyePosition;
        this.isWomanEyes = isWomanEyes;
        this.invalidate();
    }

    /**
     * Loads hair placed over the face, using a default rectangle when no bounds are given. If the
     * face is not loaded yet, the request is stored in the pending fields and replayed by addFace.
     * Otherwise the landmarks and faceBounds are rebuilt from pointCoords before the hair is
     * placed, so this call also sets the landmarks that every other layer uses.
     */
    public void addHair(String pathToHair, int[] pointCoords, RectF hairBounds) {
        if (hairBounds == null) {
            hairBounds = new RectF(347, 300, 500, 520);
        }
        this.hairBounds = hairBounds;

        if (this.face == null || this.face.drawable == null) {
            this.pendingHairPath = pathToHair;
            // The copies keep the queued request independent of later changes to the caller's
            // array and rectangle.
            this.pendingHairPoints = (pointCoords != null) ? pointCoords.clone() : null;
            this.pendingHairBounds = new RectF(hairBounds);
            return;
        }
        // The old hair bitmap is recycled before the replacement is loaded.
        if (this.hair != null) this.hair.unload();
        Img hair = new Img(this.context);
        this.facePoints = generatePoints(pointCoords);
        this.faceBounds = searchBoundsPhoto(this.facePoints);
        double[] parameters = new double[]{this.faceBounds.left, this.faceBounds.top, this.faceBounds.width(), this.faceBounds.height()};
        hair.load(pathToHair, 255, parameters, getWidth(), getHeight(), faceDisplaySize, hairBounds);
        this.hair = hair;
        this.invalidate();
    }

    /**
     * Same as the immediate path of addHair, for blush, but with no default bounds and no
     * queueing. The face must already be loaded, because load reads its scale and position. A null
     * blushBounds fails inside load, where the mask's edges are read.
     */
    public void addBlush(String pathToBlush, int[] pointCoords, RectF blushBounds) {
        this.blushBounds = blushBounds;
        if (this.blush != null) this.blush.unload();
        Img blush = new Img(this.context);
        this.facePoints = generatePoints(pointCoords);
        this.faceBounds = searchBoundsPhoto(this.facePoints);
        double[] parameters = new double[]{this.faceBounds.left, this.faceBounds.top, this.faceBounds.width(), this.faceBounds.height()};
        blush.load(pathToBlush, 255, parameters, getWidth(), getHeight(), faceDisplaySize, blushBounds);
        this.blush = blush;
        this.invalidate();
    }

    public Img getHair() {
        return hair;
    }

    public Img getBlush() {
        return blush;
    }

    public Img getFace() {
        return face;
    }

    /**
     * Loads the photo as the base layer, fitted and centred in the view, after recycling any old
     * face bitmap. If the view has no size yet, the path is kept and onSizeChanged calls this
     * method again. After a successful load, any queued hair is applied.
     */
    public void addFace(String pathToFace) {
        if (this.face != null) {
            this.face.unload();
            this.face = null;
        }

        w = getWidth();
        h = getHeight();

        if (w == 0 || h == 0) {
            this.pendingFacePath = pathToFace;
            return;
        }

        this.pendingFacePath = null;
        Img face = new Img(this.context);
        // With a null faceRect, load ignores the mask argument. The returned scaled size is stored
        // in faceDisplaySize, which the overlay loads pass along.
        faceDisplaySize = face.load(pathToFace, 255, null, w, h, null, hairBounds);
        this.face = face;
        applyPendingHairIfAny();
        this.invalidate();
    }

    /**
     * Replays a hair request queued by addHair, but only when both a path and landmarks are
     * queued. The pending fields are cleared before the call, so the request runs once.
     */
    private void applyPendingHairIfAny() {
        if (this.pendingHairPath != null && this.pendingHairPoints != null) {
            String pathToHair = this.pendingHairPath;
            int[] pointCoords = this.pendingHairPoints;
            RectF hairBounds = this.pendingHairBounds;
            this.pendingHairPath = null;
            this.pendingHairPoints = null;
            this.pendingHairBounds = null;
            addHair(pathToHair, pointCoords, hairBounds);
        }
    }

	/**
	 * Scaled face size in view pixels, as returned by the face's load.
	 */
	private Point faceDisplaySize;
    private Img face;
    private Img hair;
    private Img blush;
    private Img beard;
    private Img mustache;
    private Img effect;
    /**
     * Last known view size, refreshed by addFace and onSizeChanged.
     */
    private int w = 0;
    private int h = 0;

    /**
     * Box around the landmarks in face-bitmap pixels, from searchBoundsPhoto. Overlay placement in
     * Img.load is relative to it.
     */
    private RectF faceBounds = new RectF();
    private boolean needDrawMask = false;
    /**
     * Mask-to-face scale and offset, written by Img.load when an overlay is placed over the face.
     */
    private float maskSX = 1.0f, maskSY = 1.0f;
    private float maskDX = 0.0f, maskDY = 0.0f;
    private boolean enableChangeLips = false;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        this.invalidate();
    }

    /**
     * Redraws only when the colour changes. drawLips reads the red, green and blue parts of this
     * int, but only while enableChangeLips is true.
     */
    public void setLipsColor(int color) {
        if (lipsColor != color) {
            this.lipsColor = color;
            this.invalidate();
        }
    }
    public void setEyelashesColor(int color) {
        if (eyelashesColor != color) {
            this.eyelashesColor = color;
            this.invalidate();
        }
    }

    private int eyebrowsIdLeft = 0;
    private int eyebrowsIdRight = 0;
    private int eyeshadowsIdLeft = 0;
    private int eyeshadowsIdRight = 0;
    private int eyelashesIdLeft = 0;
    private int eyelashesIdRight = 0;
    /**
     * draw loads the eyebrow drawables from these resource ids on every frame, and only when both
     * ids are non-zero; the eye shadow and eyelash ids below are used the same way.
     */
    public void setEyebrows(int idLeft, int idRight) {
        if (eyebrowsIdLeft != idLeft && eyebrowsIdRight != idRight) {
            eyebrowsIdLeft = idLeft;
            eyebrowsIdRight = idRight;
            this.invalidate();
        }
    }
    public void setEyeshadows(int idLeft, int idRight) {
        if (eyeshadowsIdLeft != idLeft && eyeshadowsIdRight != idRight) {
            eyeshadowsIdLeft = idLeft;
            eyeshadowsIdRight = idRight;
            this.invalidate();
        }
    }
    public void setEyelashes(int idLeft, int idRight) {
        if (eyelashesIdLeft != idLeft && eyelashesIdRight != idRight) {
            eyelashesIdLeft = idLeft;
            eyelashesIdRight = idRight;
            this.invalidate();
        }
    }

    /**
     * Redraws only when the value changes. Values above zero turn on the skin step in drawEyeBrow.
     */
    public void setSkinAlpha(float alpha) {
        if (skinAlpha != alpha) {
            skinAlpha = alpha;
            this.invalidate();
        }
    }

    public float getSkinAlpha() {
        return skinAlpha;
    }

    public void setHue(float hue) {
        this.hue = hue;
        this.invalidate();
    }

    public float getHue() {
        return this.hue;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        this.invalidate();
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
        this.invalidate();
    }

    public void setLipsAlpha(float alpha) {
        if (lipsAlpha != alpha) {
            lipsAlpha = alpha;
            this.invalidate();
        }
    }

    public float getLipsAlpha() {
        return lipsAlpha;
    }

    /**
     * Resamples a landmark outline into newSize evenly spaced points along a smooth path. Each
     * segment is a quadratic curve with the landmark as control point and the midpoint to the next
     * landmark as end point. This rounds the corners without passing through the landmarks. An
     * empty input throws at facePoints[0].
     */
    public PointF[] smoothCurve(PointF[] facePoints, int newSize) {
        PointF[] result = new PointF[newSize];
        Path p = new Path();
        p.moveTo(facePoints[0].x, facePoints[0].y);
        for (int i = 0; i < facePoints.length - 1; i++) {
            float x1 = facePoints[i].x;
            float y1 = facePoints[i].y;
            float x2 = facePoints[i + 1].x;
            float y2 = facePoints[i + 1].y;
            // The seventh entry (index 6) is reached with a straight line instead of a curve. In
            // getTopLip and getBothLips that entry is landmark 65.
            if (i == 6) {
                p.lineTo(x1, y1);
            } else {
                p.quadTo(x1, y1, (x2 + x1) / 2, (y1 + y2) / 2);
            }
        }
        PathMeasure pathMeasure = new PathMeasure(p, false);

        float[] aCoordinates = new float[2];
        float[] aTangent = new float[2];
        for (int i = 0; i < newSize; i++) {
            // Samples sit at i * length / newSize. With 100 samples, the last one is at 99 % of
            // the length, so the end of the path is never a sample.
            pathMeasure.getPosTan(i * pathMeasure.getLength() / newSize, aCoordinates, aTangent);
            result[i] = new PointF(aCoordinates[0], aCoordinates[1]);
        }
        return result;
    }

    /**
     * Upper-lip outline: landmark 59, then landmarks 60 to 68 in order.
     */
    public PointF[] getTopLip(PointF[] facePoints) {
        PointF topLip[] = new PointF[]{
                facePoints[59],
                facePoints[60],
                facePoints[61],
                facePoints[62],
                facePoints[63],
                facePoints[64],
                facePoints[65],
                facePoints[66],
                facePoints[67],
                facePoints[68]};
        return topLip;
    }

    /**
     * Lower-lip outline: landmark 59, then 69 to 71, 65, and 72 to 76. It shares landmarks 59 and
     * 65 with the upper outline.
     */
    public PointF[] getBottomLip(PointF[] facePoints) {
        PointF bottomLip[] = new PointF[]{
                facePoints[59],
                facePoints[69],
                facePoints[70],
                facePoints[71],
                facePoints[65],
                facePoints[72],
                facePoints[73],
                facePoints[74],
                facePoints[75],
                facePoints[76]};
        return bottomLip;
    }

    /**
     * Face contour: landmarks 0 to 15.
     */
    public PointF[] getFace(PointF[] facePoints) {
        PointF faceOutline[] = new PointF[]{
                facePoints[0],
                facePoints[1],
                facePoints[2],
                facePoints[3],
                facePoints[4],
                facePoints[5],
                facePoints[6],
                facePoints[7],
                facePoints[8],
                facePoints[9],
                facePoints[10],
                facePoints[11],
                facePoints[12],
                facePoints[13],
                facePoints[14],
                facePoints[15]};
        return faceOutline;
    }


    /**
     * Landmarks 17 to 21; getRightBrow takes 22 to 27.
     */
    public PointF[] getLeftBrow(PointF[] facePoints) {
        PointF leftBrow[] = new PointF[]{
                facePoints[17],
                facePoints[18],
                facePoints[19],
                facePoints[20],
                facePoints[21]};
        return leftBrow;
    }

    public PointF[] getRightBrow(PointF[] facePoints) {
        PointF rightBrow[] = new PointF[]{
                facePoints[22],
                facePoints[23],
                facePoints[24],
                facePoints[25],
                facePoints[26],
                facePoints[27]};
        return rightBrow;
    }

    /**
     * Closed-mouth outline: the top edge from 59 to 65, followed by 72 to 76.
     */
    public PointF[] getBothLips(PointF[] facePoints) {
        PointF bothLips[] = new PointF[]{
                facePoints[59],
                facePoints[60],
                facePoints[61],
                new PointF(facePoints[62].x, facePoints[62].y),
                facePoints[63],
                facePoints[64],
                facePoints[65],
                facePoints[72],
                facePoints[73],
                facePoints[74],
                facePoints[75],
                facePoints[76]
        };
        // Entry 3 is a fresh copy of landmark 62, so moving it here does not touch facePoints. Its
        // y becomes the midpoint of landmarks 62 and 67: y values of 100 and 110 give 105.
        bothLips[3].y = (facePoints[62].y + facePoints[67].y) / 2.0f;

        return bothLips;
    }

    /**
     * Left eye outline, landmarks 37 down to 30; getLeftCenterEye returns landmark 38. The right
     * eye uses 40 to 47 in ascending order, with centre 39.
     */
    public PointF[] getLeftEye(PointF[] facePoints) {
        PointF leftEye[] = new PointF[]{
                facePoints[37],
                facePoints[36],
                facePoints[35],
                facePoints[34],
                facePoints[33],
                facePoints[32],
                facePoints[31],
                facePoints[30]
        };
        return leftEye;
    }

    public PointF getLeftCenterEye(PointF[] facePoints) {
        return facePoints[38];
    }

    public PointF[] getRightEye(PointF[] facePoints) {
        PointF rightEye[] = new PointF[]{
                facePoints[40],
                facePoints[41],
                facePoints[42],
                facePoints[43],
                facePoints[44],
                facePoints[45],
                facePoints[46],
                facePoints[47]
        };
        return rightEye;
    }

    public PointF getRightCenterEye(PointF[] facePoints) {
        return facePoints[39];
    }

    /**
     * Treats the mouth as open when the gap between landmarks 67 and 70 is larger than the lower
     * lip's height (70 to 74) or the upper lip's height (62 to 67). Example: y values 100, 110,
     * 125 and 140 give a gap of 15, a lower lip of 15 and an upper lip of 10. Since 15 > 10, the
     * mouth is open. With all landmarks at (0, 0), every difference is 0 and the result is false.
     */
    public boolean isMouthOpenned(PointF[] facePoints) {
        float upperLipTopY = facePoints[62].y;
        float upperLipBottomY = facePoints[67].y;
        float lowerLipTopY = facePoints[70].y;
        float lowerLipBottomY = facePoints[74].y;
        if ((lowerLipTopY - upperLipBottomY) > (lowerLipBottomY - lowerLipTopY) || (lowerLipTopY - upperLipBottomY) > (upperLipBottomY - upperLipTopY))
            return true;
        return false;
    }

    /**
     * In-place box blur over a (2 * radius + 1) square window, so radius 2 averages 25 pixels.
     * Without a border, pixels closer than radius to an edge are left as they are, and results are
     * opaque. With a border, the picture is padded into a larger bitmap so that edge pixels get a
     * full window, and alpha is averaged too. radius 0 leaves every pixel unchanged.
     */
    public void blur(Bitmap bitmap, int radius, boolean hasBorder) {
        int endX = bitmap.getWidth();
        int endY = bitmap.getHeight();
        if (hasBorder) {
            // The padded bitmap is 4 * radius wider and taller, and the picture sits at offset
            // (radius, radius).
            int border = radius * 4;
            Bitmap dest = Bitmap.createBitmap(endX + border, endY + border, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
            dest.setHasAlpha(true);
            int width = dest.getWidth();
            int height = dest.getHeight();
            for (int x = 0; x < endX; x++) {
                for (int y = 0; y < endY; y++) {
                    dest.setPixel(x, y, Color.TRANSPARENT);
                }
            }
            for (int x = 0; x < endX; x++) {
                for (int y = 0; y < endY; y++) {
                    dest.setPixel(x + radius, y + radius, bitmap.getPixel(x, y));
                }
            }
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (x < radius || y < radius || x >= width - radius || y >= height - radius)
                        continue;
                    int rsum = 0, gsum = 0, bsum = 0, asum = 0;
                    int count = 0;
                    for (int x1 = -radius; x1 <= radius; x1++) {
                        for (int y1 = -radius; y1 <= radius; y1++) {
                            int p = dest.getPixel(x + x1, y + y1);
                            rsum += Color.red(p);
                            gsum += Color.green(p);
                            bsum += Color.blue(p);
                            asum += Color.alpha(p);
                            count++;
                        }
                    }
                    // Integer average per channel: 25 samples summing to 2510 give 100.
                    rsum /= count;
                    gsum /= count;
                    bsum /= count;
                    dest.setPixel(x, y, Color.argb(asum / count, rsum, gsum, bsum));
                }
            }
            // The blurred picture, without its border, goes back into the given bitmap.
            for (int x = 0; x < endX; x++) {
                for (int y = 0; y < endY; y++) {
                    bitmap.setPixel(x, y, dest.getPixel(x + radius, y + radius));
                }
            }
        } else {
            for (int x = 0; x < endX; x++) {
                for (int y = 0; y < endY; y++) {
                    if (x < radius || y < radius || x >= endX - radius || y >= endY - radius)
                        continue;
                    int rsum = 0, gsum = 0, bsum = 0;
                    int count = 0;
                    for (int x1 = -radius; x1 <= radius; x1++) {
                        for (int y1 = -radius; y1 <= radius; y1++) {
                            int p = bitmap.getPixel(x + x1, y + y1);
                            rsum += Color.red(p);
                            gsum += Color.green(p);
                            bsum += Color.blue(p);
                            count++;
                        }
                    }
                    rsum /= count;
                    gsum /= count;
                    bsum /= count;
                    bitmap.setPixel(x, y, Color.rgb(rsum, gsum, bsum));
                }
            }
        }
    }

    /**
     * Blends bitmapTop into bitmapDown in place. Each channel becomes rate * top + (1 - rate) *
     * down, truncated, and the result is opaque. Example: rate 0.25, top red 200 and down red 100
     * give 125. Sizes come from bitmapTop, so bitmapDown must be at least as large.
     */
    public void mix(Bitmap bitmapTop, Bitmap bitmapDown, float rate) {
        int endX = bitmapTop.getWidth();
        int endY = bitmapTop.getHeight();
        for (int x = 0; x < endX; x++) {
            for (int y = 0; y < endY; y++) {
                int rTop = 0, gTop = 0, bTop = 0;
                int p0 = bitmapTop.getPixel(x, y);
                rTop = Color.red(p0);
                gTop = Color.green(p0);
                bTop = Color.blue(p0);

                int rDown = 0, gDown = 0, bDown = 0;
                int p1 = bitmapDown.getPixel(x, y);
                rDown = Color.red(p1);
                gDown = Color.green(p1);
                bDown = Color.blue(p1);

                float oneMinusRate = 1.0f - rate;
                float r = rate * rTop + oneMinusRate * rDown;
                float g = rate * gTop + oneMinusRate * gDown;
                float b = rate * bTop + oneMinusRate * bDown;
                bitmapDown.setPixel(x, y, Color.rgb((int) r, (int) g, (int) b));
            }
        }
    }

    /**
     * Copies a rectangle of the face bitmap into a regionWidth by regionHeight bitmap by nearest
     * sampling, dropping alpha. Example: regionWidth 50 over xLeft 100 to xRight 200 maps x = 25
     * to source column 150. There is no bounds check, so the rectangle must lie inside the face
     * bitmap.
     */
    public Bitmap getEyeBrowRegion(int regionWidth, int regionHeight, float xLeft, float xRight, float yTop, float yBottom) {
        Bitmap bitmap = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < regionWidth; x++) {
            for (int y = 0; y < regionHeight; y++) {
                int facePixel = ((BitmapDrawable) this.face.drawable).getBitmap().getPixel((int) (x / (regionWidth * 1.0f) * (xRight - xLeft)) + (int) (xLeft), (int) (y / (regionHeight * 1.0f) * (yBottom - yTop)) + (int) (yTop));
                bitmap.setPixel(x, y, Color.rgb(Color.red(facePixel), Color.green(facePixel), Color.blue(facePixel)));
            }
        }
        return bitmap;
    }

    /**
     * Works like getEyeBrowRegion, but source pixels outside the face bitmap are skipped, and the
     * matching output pixels keep their initial value.
     */
    public Bitmap getSkinRegion(int regionWidth, int regionHeight, float xLeft, float xRight, float yTop, float yBottom) {
        Bitmap bitmap = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap facePic = ((BitmapDrawable) this.face.drawable).getBitmap();
        int width = facePic.getWidth();
        int height = facePic.getHeight();
        for (int x = 0; x < regionWidth; x++) {
            for (int y = 0; y < regionHeight; y++) {
                int xf = (int) (x / (regionWidth * 1.0f) * (xRight - xLeft)) + (int) (xLeft);
                // The source window is shifted up by one region height above yTop. Pixels outside
                // the face bitmap are skipped.
                int yf = (int) (y / (regionHeight * 1.0f) * (yBottom - yTop)) + (int) (yTop) - (int) (yBottom - yTop);
                // Example of the upward shift: yTop 200, yBottom 240 and regionHeight 40 make y =
                // 0 read row 160 and y = 39 read row 199.
                if (xf < 0 || yf < 0 || xf >= width || yf >= height)
                    continue;
                int facePixel = facePic.getPixel(xf, yf);
                bitmap.setPixel(x, y, Color.rgb(Color.red(facePixel), Color.green(facePixel), Color.blue(facePixel)));
            }
        }
        return bitmap;
    }

    /**
     * Draws one eyebrow. The landmark box is grown by 15 view pixels on each side. When skinAlpha
     * is above zero, a skin patch is cut out, saved, blurred by ImageProcessing and drawn partly
     * over the brow. Then the eyebrow drawable, if there is one, is drawn across the grown box,
     * with its height set from its own aspect ratio.
     */
    private void drawEyeBrow(Canvas canvas, PointF[] facePoints, Drawable eyebrow, boolean isLeft) {
        if (this.face == null || this.face.drawable == null) {
            return;
        }
        // Horizontal gap left when the scaled face is centred in the view, added to every mapped
        // x; a face 960 view pixels wide in a 1080 view gives 60. A face-bitmap point (x, y) lands
        // at (x * realScaleX + shiftX, y * realScaleY + face minY).
        float shiftX = ((float) getWidth() - (float) (face.width * face.getScaleX())) / 2.0f;
        float yMax = Float.MIN_VALUE;
        float xMax = Float.MIN_VALUE;
        float yMin = Float.MAX_VALUE;
        float xMin = Float.MAX_VALUE;
        for (int i = 0; i < facePoints.length; ++i) {
            if (xMin > facePoints[i].x) {
                xMin = facePoints[i].x;
            }
            if (yMin > facePoints[i].y) {
                yMin = facePoints[i].y;
            }
            if (xMax < facePoints[i].x) {
                xMax = facePoints[i].x;
            }
            if (yMax < facePoints[i].y) {
                yMax = facePoints[i].y;
            }
        }
        // Dividing by the real scale converts view pixels into face-bitmap pixels: with a real
        // scale of 1.5, 15 view pixels become 10 face-bitmap pixels on each side.
        int offset = 15;
        yMin = (float) (yMin - offset / face.getRealScaleY());
        yMax = (float) (yMax + offset / face.getRealScaleY());
        xMin = (float) (xMin - offset / face.getRealScaleX());
        xMax = (float) (xMax + offset / face.getRealScaleX());
        // Region size in view pixels. A zero width or height stops the method before any bitmap is
        // created.
        int regionWidth = (int) ((xMax - xMin) * face.getRealScaleX());
        int regionHeight = (int) ((yMax - yMin) * face.getRealScaleY());
        if (regionWidth == 0 || regionHeight == 0) return;

        if (skinAlpha > 0.0f) {
            Bitmap skin = getSkinRegion(regionWidth, regionHeight, xMin, xMax, yMin, yMax);
            String filePath = context.getExternalFilesDir(null) + "/eyebrow.png";
            try {
                FileOutputStream out = new FileOutputStream(filePath);
                skin.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("AAA", "skin size w = " + skin.getWidth() + " h = " + skin.getHeight());
            // Half of the patch height minus one, forced to be odd: heights 60 and 62 both give
            // 29.
            int radius = (skin.getHeight() - 2) / 2;
            if (radius % 2 == 0) radius -= 1;
            Log.d("AAA", "skin alpha = " + (int) skinAlpha);
            // The same file is decoded right after this call, and that decoded image is what gets
            // drawn.
            ImageProcessing.blur(filePath, 1.4f, 1.6f, 15, radius, (int) skinAlpha);
            Bitmap dstBitmap = BitmapFactory.decodeFile(filePath).copy(Bitmap.Config.ARGB_8888, true);
            if (isLeft) {
                // The patch is drawn 20 % of its width to the left of, and half its height above,
                // the box's mapped top-left corner.
                canvas.drawBitmap(dstBitmap, (int) (xMin * face.getRealScaleX() + shiftX - regionWidth * 0.2f), (int) (yMin * face.getRealScaleY() + face.getMinY() - regionHeight * 0.5f), null);
            } else {
                canvas.drawBitmap(dstBitmap, (int) (xMin * face.getRealScaleX() + shiftX - regionWidth * 0.2f), (int) (yMin * face.getRealScaleY() + face.getMinY() - regionHeight * 0.5f), null);
            }
        }

        if (eyebrow != null) {
            int eyeBrowWidth = eyebrow.getIntrinsicWidth();
            int eyeBrowHeight = eyebrow.getIntrinsicHeight();
            // Aspect ratio of the artwork: a 200 by 50 drawable gives 0.25. The box keeps its
            // width and takes a height of width times this ratio, centred on the old vertical
            // centre, so an 80-pixel-wide box becomes 20 high.
            float ks = eyeBrowHeight / (eyeBrowWidth * 1.0f);
            float cY = (yMax + yMin) / 2.0f;
            float h = (xMax - xMin) * ks / 2.0f;
            yMin = cY - h;
            yMax = cY + h;
            eyebrow.setBounds((int) (xMin * face.getRealScaleX() + shiftX), (int) (yMin * face.getRealScaleY() + face.getMinY()), (int) (xMax * face.getRealScaleX() + shiftX), (int) (yMax * face.getRealScaleY() + face.getMinY()));
            eyebrow.draw(canvas);
        }
    }

    /**
     * Maps landmark i, read from the view's facePoints field, into the unit layout used by
     * getSpecialEyelashPoint. Its position inside the box is scaled to 0.3125 by 0.125 and shifted
     * by x0 and 0.4225. For the left eye, x spans 0.455 to 0.7675, the same range as the fixed
     * points for indices 30 to 37; for the right eye, it spans 0.2325 to 0.545.
     */
    private PointF calcNewPoint(float xMin, float xMax, float yMin, float yMax, int i, boolean isLeft) {
        PointF newPoint;
        float w = xMax - xMin;
        float h = yMax - yMin;
        float x0;
        if (isLeft) {
            x0 = 0.455f;
        } else {
            x0 = 0.2325f;
        }
        newPoint = new PointF((facePoints[i].x - xMin) / w, (facePoints[i].y - yMin) / h);
        newPoint.x = newPoint.x * 0.31249997f + x0;
        newPoint.y = newPoint.y * 0.125f + 0.4225f;
        return newPoint;
    }

    /**
     * Fixed unit-layout positions for left-eye landmarks 30 to 37 and right-eye landmarks 40 to
     * 47. Each right-eye x is 1 minus the matching left-eye x, with the same y. Any other index
     * gives (0, 0).
     */
    private PointF getSpecialEyelashPoint(int i) {
        if (i == 30) {
            return new PointF(0.7675f, 0.4875f);
        }
        if (i == 31) {
            return new PointF(0.685f, 0.4375f);
        }
        if (i == 32) {
            return new PointF(0.6025f, 0.4225f);
        }
        if (i == 33) {
            return new PointF(0.5325f, 0.45f);
        }
        if (i == 34) {
            return new PointF(0.455f, 0.4975f);
        }
        if (i == 35) {
            return new PointF(0.5325f, 0.5325f);
        }
        if (i == 36) {
            return new PointF(0.615f, 0.5475f);
        }
        if (i == 37) {
            return new PointF(0.685f, 0.5325f);
        }
        // right eye
        if (i == 40) {
            return new PointF(0.2325f, 0.4875f);
        }
        if (i == 41) {
            return new PointF(0.315f, 0.4375f);
        }
        if (i == 42) {
            return new PointF(0.3975f, 0.4225f);
        }
        if (i == 43) {
            return new PointF(0.4675f, 0.45f);
        }
        if (i == 44) {
            return new PointF(0.545f, 0.4975f);
        }
        if (i == 45) {
            return new PointF(0.4675f, 0.5325f);
        }
        if (i == 46) {
            return new PointF(0.385f, 0.5475f);
        }
        if (i == 47) {
            return new PointF(0.315f, 0.5325f);
        }
        return new PointF(0, 0);
    }

    /**
     * Draws one eye-shadow drawable over a box grown sideways from the eye landmarks, with its
     * height taken from the artwork's aspect ratio. On every call the artwork is copied to a new
     * bitmap and wrapped in a new drawable.
     */
    private void drawEyeShadows(Canvas canvas, PointF[] facePoints, Drawable eyeShadow, boolean isLeft) {
        float shiftX = ((float) getWidth() - (float) (face.width * face.getScaleX())) / 2.0f;
        float xMin = Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float xMax = Float.MIN_VALUE;
        float yMax = Float.MIN_VALUE;
        for (int i = 0; i < facePoints.length; ++i) {
            if (xMin > facePoints[i].x) {
                xMin = facePoints[i].x;
            }
            if (yMin > facePoints[i].y) {
                yMin = facePoints[i].y;
            }
            if (xMax < facePoints[i].x) {
                xMax = facePoints[i].x;
            }
            if (yMax < facePoints[i].y) {
                yMax = facePoints[i].y;
            }
        }
        float w = xMax - xMin;
        float h = yMax - yMin;
        int regionWidth = (int) (w * face.getRealScaleX());
        int regionHeight = (int) (h * face.getRealScaleY());
        if (regionWidth == 0 || regionHeight == 0) return;

        List<PointF> region0 = new ArrayList<PointF>();
        List<PointF> region1 = new ArrayList<PointF>();

        if (isLeft) {
            for (int i = 30; i <= 37; ++i) {
                region0.add(getSpecialEyelashPoint(i));
                region1.add(calcNewPoint(xMin, xMax, yMin, yMax, i, isLeft));
            }
        } else {
            for (int i = 40; i <= 47; ++i) {
                region0.add(getSpecialEyelashPoint(i));
                region1.add(calcNewPoint(xMin, xMax, yMin, yMax, i, isLeft));
            }
        }

        // For the left eye, the box grows 1.3 widths to the left and 0.7 to the right; for the
        // right eye, 0.65 to the left and 1.3 to the right. With an eye 40 pixels wide, the left
        // box becomes 120 wide and the right box 118.
        float dx0 = 1.3f;
        float dx1 = 1.3f;
        if (isLeft) {
            xMin -= dx0 * w;
            dx1 = 0.7f;
        } else {
            xMin -= 0.5f * dx0 * w;
        }
        xMax += dx1 * w;

        if (eyeShadow != null) {
            int eyeWidth = eyeShadow.getIntrinsicWidth();
            int eyeHeight = eyeShadow.getIntrinsicHeight();
            float aspectRatio = eyeHeight / (eyeWidth * 1.0f);
            float cY = (yMax + yMin) / 2.0f;
            float boxWidth = xMax - xMin;
            float halfHeight = boxWidth * aspectRatio / 2.0f;
            yMin = cY - halfHeight;
            yMax = cY + halfHeight;

            // copy with the mutable flag gives a separate bitmap from the one held by the resource
            // drawable.
            Bitmap imageBitmap = ((BitmapDrawable) eyeShadow).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            Canvas c = new Canvas(imageBitmap);
            int index = 0;
            // Fills mOrig with the 101 by 101 vertex positions spanning the artwork copy. vy and
            // vx are computed in integer arithmetic before the float conversion, so a height of
            // 150 gives 1 for y = 1.
            for (int y = 0; y <= HEIGHT; ++y) {
                float vy = imageBitmap.getHeight() * y / HEIGHT;
                for (int x = 0; x <= WIDTH; ++x) {
                    float vx = imageBitmap.getWidth() * x / WIDTH;
                    setXY(mOrig, index++, vx, vy);
                }
            }
            eyeShadow = new BitmapDrawable(context.getResources(), imageBitmap);
            // Same box-to-view mapping as the other eye layers.
            eyeShadow.setBounds((int) (xMin * face.getRealScaleX() + shiftX), (int) (yMin * face.getRealScaleY() + face.getMinY()), (int) (xMax * face.getRealScaleX() + shiftX), (int) (yMax * face.getRealScaleY() + face.getMinY()));
            eyeShadow.draw(canvas);
        }
    }

    private boolean recalc = false;

    /**
     * Runs at most once per view, guarded by recalc. It writes the face bitmap to face.png, passes
     * that file and the landmark box to ImageProcessing.medianBlurFace along with a blur.png path,
     * and then reads face.png back as the face drawable. The flag is set before the size check, so
     * a zero-sized region still uses up the single run.
     */
    private void recalcFace(Canvas canvas, PointF[] facePoints) {
        if (recalc) return;
        recalc = true;
        int w = getWidth();
        int wFace = this.face.width;
        double ksw = this.face.getScaleX();

        float xMin = Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float xMax = Float.MIN_VALUE;
        float yMax = Float.MIN_VALUE;
        for (int i = 0; i < facePoints.length; ++i) {
            if (xMin > facePoints[i].x) {
                xMin = facePoints[i].x;
            }
            if (yMin > facePoints[i].y) {
                yMin = facePoints[i].y;
            }
            if (xMax < facePoints[i].x) {
                xMax = facePoints[i].x;
            }
            if (yMax < facePoints[i].y) {
                yMax = facePoints[i].y;
            }
        }
        int regionWidth = (int) ((xMax - xMin) * face.getRealScaleX());
        int regionHeight = (int) ((yMax - yMin) * face.getRealScaleY());
        if (regionWidth == 0 || regionHeight == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(((BitmapDrawable) face.drawable).getBitmap().getWidth(), ((BitmapDrawable) face.drawable).getBitmap().getHeight(), Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);

        String filePath = context.getExternalFilesDir(null) + "/face.png";
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            ((BitmapDrawable) face.drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = Float.MIN_VALUE;
        float bottom = Float.MIN_VALUE;
        for (int i = 0; i < facePoints.length; i++) {
            PointF point = facePoints[i];
            if (point.x < left) {
                left = point.x;
            }
            if (point.y < top) {
                top = point.y;
            }
            if (point.x > right) {
                right = point.x;
            }
            if (point.y > bottom) {
                bottom = point.y;
            }
        }
        ImageProcessing.medianBlurFace(filePath, context.getExternalFilesDir(null) + "/assets/sd/blur.png", left, top, right, bottom);
        Bitmap processedResultBitmap = BitmapFactory.decodeFile(filePath).copy(Bitmap.Config.ARGB_8888, true);
        face.drawable = new BitmapDrawable(context.getResources(), processedResultBitmap);
    }

    /**
     * Same box growth and drawing as drawEyeShadows, but the artwork copy is first recoloured by
     * HsvFilter.processEyeLashes with the red, green and blue parts of eyelashesColor.
     */
    private void drawEyeLashes(Canvas canvas, PointF[] facePoints, Drawable eyeLashes, boolean isLeft) {
        float shiftX = ((float) getWidth() - (float) (face.width * face.getScaleX())) / 2.0f;
        float xMin = Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float xMax = Float.MIN_VALUE;
        float yMax = Float.MIN_VALUE;
        for (int i = 0; i < facePoints.length; ++i) {
            if (xMin > facePoints[i].x) {
                xMin = facePoints[i].x;
            }
            if (yMin > facePoints[i].y) {
                yMin = facePoints[i].y;
            }
            if (xMax < facePoints[i].x) {
                xMax = facePoints[i].x;
            }
            if (yMax < facePoints[i].y) {
                yMax = facePoints[i].y;
            }
        }
        float w = xMax - xMin;
        float h = yMax - yMin;
        int regionWidth = (int) (w * face.getRealScaleX());
        int regionHeight = (int) (h * face.getRealScaleY());
        if (regionWidth == 0 || regionHeight == 0) return;

        List<PointF> region0 = new ArrayList<PointF>();
        List<PointF> region1 = new ArrayList<PointF>();

        if (isLeft) {
            for (int i = 30; i <= 37; ++i) {
                region0.add(getSpecialEyelashPoint(i));
                region1.add(calcNewPoint(xMin, xMax, yMin, yMax, i, isLeft));
            }
        } else {
            for (int i = 40; i <= 47; ++i) {
                region0.add(getSpecialEyelashPoint(i));
                region1.add(calcNewPoint(xMin, xMax, yMin, yMax, i, isLeft));
            }
        }

        float dx0 = 1.3f;
        float dx1 = 1.3f;
        if (isLeft) {
            xMin -= dx0 * w;
            dx1 = 0.7f;
        } else {
            xMin -= 0.5f * dx0 * w;
        }
        xMax += dx1 * w;

        if (eyeLashes != null) {
            int eyeWidth = eyeLashes.getIntrinsicWidth();
            int eyeHeight = eyeLashes.getIntrinsicHeight();
            float aspectRatio = eyeHeight / (eyeWidth * 1.0f);
            float cY = (yMax + yMin) / 2.0f;
            float boxWidth = xMax - xMin;
            float halfHeight = boxWidth * aspectRatio / 2.0f;
            yMin = cY - halfHeight;
            yMax = cY + halfHeight;
            Bitmap imageBitmap = ((BitmapDrawable) eyeLashes).getBitmap().copy(Bitmap.Config.ARGB_8888, true);

            HsvFilter hsvFilter = new HsvFilter();
            Image2 image2 = Image2.fromBitmap(imageBitmap);
            hsvFilter.processEyeLashes(image2, context, Color.red(eyelashesColor), Color.green(eyelashesColor), Color.blue(eyelashesColor));
            imageBitmap = image2.toBitmap();

            eyeLashes = new BitmapDrawable(context.getResources(), imageBitmap);
            eyeLashes.setBounds((int) (xMin * face.getRealScaleX() + shiftX), (int) (yMin * face.getRealScaleY() + face.getMinY()), (int) (xMax * face.getRealScaleX() + shiftX), (int) (yMax * face.getRealScaleY() + face.getMinY()));
            eyeLashes.draw(canvas);
        }
    }

    /**
     * Shifts interior grid vertices by the vector from p1 to p2, weighted by how close each vertex
     * is to p1. The weight is 1 - dist / 30, and it is zero from 30 units on. Example: a vertex 15
     * units from p1 moves by half of (dx, dy).
     */
    private void warpMove(PointF p1, PointF p2, float[] verts) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        Log.d("AutoMakeup", "startPoint(" + p1.x + "," + p1.y + ") endPoint(" + p2.x + "," + p2.y + ") dirX = " + dx + " dirY = " + dy);
        // Each row takes 202 floats. The loop starts at the second row and stops before the last,
        // and the modulo test skips the first and last columns, so the grid border never moves.
        for (int i = (WIDTH + 1) * 2; i < (WIDTH + 1) * HEIGHT * 2; i += 2) {
            if (i % ((WIDTH + 1) * 2) == 0 || i % ((WIDTH + 1) * 2) == (WIDTH + 1) * 2 - 2)
                continue;
            float x = verts[i + 0];
            float y = verts[i + 1];
            float dx1 = p1.x - x;
            float dy1 = p1.y - y;
            float dist = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
            float d = Math.min(dist / 30.0f, 1.0f);
            float weight = 1 - d;
            if (weight < 0.0f) {
                weight = 0.0f;
            }
            verts[i + 0] = x + weight * dx;
            verts[i + 1] = y + weight * dy;
        }
    }

    /**
     * Stores vertex index as the pair at 2 * index and 2 * index + 1.
     */
    private static void setXY(float[] array, int index, float x, float y) {
        array[index * 2 + 0] = x;
        array[index * 2 + 1] = y;
    }

    /**
     * Even-odd point-in-polygon test. A bounding-box check rejects far points first. Then each
     * edge, starting from the pair formed by the last and first vertices, is tested against a
     * horizontal ray from the point, and inSide flips at each crossing to the right of the point.
     * An empty list throws at get(0).
     */
    public static boolean IsInPolygon(PointF checkPoint, List<PointF> polygonPoints) {
        boolean inSide = false;


        double MinX = polygonPoints.get(0).x;
        double MaxX = polygonPoints.get(0).x;
        double MinY = polygonPoints.get(0).y;
        double MaxY = polygonPoints.get(0).y;

        for (int i = 1; i < polygonPoints.size(); i++) {
            PointF q = polygonPoints.get(i);
            MinX = Math.min(q.x, MinX);
            MaxX = Math.max(q.x, MaxX);
            MinY = Math.min(q.y, MinY);
            MaxY = Math.max(q.y, MaxY);
        }


        if (checkPoint.x < MinX || checkPoint.x > MaxX || checkPoint.y < MinY || checkPoint.y > MaxY) {
            return false;
        }


        int i = 0, j = polygonPoints.size() - 1;
        for (i = 0; i < polygonPoints.size(); i++) {
            // The first condition means the two y values differ, so the division never divides by
            // zero.
            if ((polygonPoints.get(i).y > checkPoint.y) != (polygonPoints.get(j).y > checkPoint.y) &&
                    checkPoint.x < (polygonPoints.get(j).x - polygonPoints.get(i).x) * (checkPoint.y - polygonPoints.get(i).y) / (polygonPoints.get(j).y - polygonPoints.get(i).y) + polygonPoints.get(i).x) {
                inSide = !inSide;
            }
            j = i;
        }

        return inSide;
    }

    /**
     * Replaces one eye with the chosen eye image. A box around the eye centre is cut out of the
     * face bitmap and saved as faceeyes.jpg. ImageProcessing.seamlessClone is given the eye file,
     * that crop and a result path, and the result file is decoded and drawn at the box's mapped
     * position.
     */
    private void drawEye(Canvas canvas, PointF[] facePoints, PointF centerPoint) {
        if (eyePosition == 0 || eyePosition == -1) return;

        if (this.face == null || this.face.drawable == null) {
            return;
        }
        float shiftX = ((float) getWidth() - (float) (face.width * face.getScaleX())) / 2.0f;
        float yMax = Float.MIN_VALUE;
        float xMax = Float.MIN_VALUE;
        float yMin = Float.MAX_VALUE;
        float xMin = Float.MAX_VALUE;
        for (int i = 0; i < facePoints.length; ++i) {
            if (xMin > facePoints[i].x) {
                xMin = facePoints[i].x;
            }
            if (yMin > facePoints[i].y) {
                yMin = facePoints[i].y;
            }
            if (xMax < facePoints[i].x) {
                xMax = facePoints[i].x;
            }
            if (yMax < facePoints[i].y) {
                yMax = facePoints[i].y;
            }
        }

        int regionWidth = (int) ((xMax - xMin) * face.getRealScaleX());
        int regionHeight = (int) ((yMax - yMin) * face.getRealScaleY());
        if (regionWidth == 0 || regionHeight == 0) return;

        float cx = centerPoint.x;
        float cy = centerPoint.y;
        // The box half sizes are 1.8 times the farthest landmark distance from the centre.
        // Example: centre x 100 with landmarks from 80 to 130 gives 30 * 1.8 = 54, so x runs from
        // 46 to 154.
        float w = Math.max(Math.abs(cx - xMin), Math.abs(cx - xMax)) * 1.8f;
        float h = Math.max(Math.abs(cy - yMin), Math.abs(cy - yMax)) * 1.8f;
        xMin = cx - w;
        xMax = cx + w;
        yMin = cy - h;
        yMax = cy + h;

        // The eye image is chosen by eyePosition, from the woman folder or the man folder
        // depending on isWomanEyes.
        String eyePath = context.getExternalFilesDir(null) + "/assets/sd/woman/eyes/" + eyePosition + ".png";
        if (!isWomanEyes) {
            eyePath = context.getExternalFilesDir(null) + "/assets/sd/man/eyes/" + eyePosition + ".png";
        }

        String resultPath = context.getExternalFilesDir(null) + "/result_airpline_sky.jpg";
        String faceEyePath = context.getExternalFilesDir(null) + "/faceeyes.jpg";
        try {
            FileOutputStream out = new FileOutputStream(faceEyePath);

            Bitmap bitmapFace = ((BitmapDrawable) (this.face.drawable)).getBitmap();
            Bitmap faceDst = Bitmap.createBitmap((int)(xMax - xMin), (int)(yMax - yMin), Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
            Canvas c = new Canvas(faceDst);
            // Drawing the face at (-xMin, -yMin) puts the crop's top-left corner at the origin of
            // faceDst.
            c.drawBitmap(bitmapFace, -xMin, -yMin, null);
            faceDst.compress(Bitmap.CompressFormat.JPEG, 100, out);
            faceDst.recycle();

            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageProcessing.seamlessClone(eyePath, faceEyePath, resultPath, xMin, yMin, xMax, yMax);
        Bitmap clonedBitmap = BitmapFactory.decodeFile(resultPath).copy(Bitmap.Config.ARGB_8888, true);
        BitmapDrawable actualDrawable = new BitmapDrawable(context.getResources(), clonedBitmap);
        actualDrawable.setBounds((int) (xMin * face.getRealScaleX() + shiftX), (int) (yMin * face.getRealScaleY() + face.getMinY()), (int) (xMax * face.getRealScaleX() + shiftX), (int) (yMax * face.getRealScaleY() + face.getMinY()));
        actualDrawable.draw(canvas);
		clonedBitmap.recycle();
    }

    /**
     * Recolours one lip area, and draws nothing unless enableChangeLips is true. The outline is
     * resampled to 100 points, and the face pixels under its box are copied twice: one copy to
     * tint and one kept as the original. The outline is moved into that bitmap's pixel
     * coordinates, and HsvFilter tints the copy with lipsColor and lipsAlpha, then combines it
     * with the original using the distance data. The result is drawn at the box's mapped position.
     */
    private void drawLips(Canvas canvas, Img img, PointF[] facePoints) {
        if (!enableChangeLips) {
            return;
        }
        if (img == null || img.drawable == null) {
            return;
        }
        // shiftX here comes from the Img passed in, which draw always gives as the face.
        float shiftX = ((float) getWidth() - (float) (img.width * img.getScaleX())) / 2.0f;
        PointF[] currLip = smoothCurve(facePoints, 100);
        float xMax = Float.MIN_VALUE;
        float xMin = Float.MAX_VALUE;
        float yMax = Float.MIN_VALUE;
        float yMin = Float.MAX_VALUE;
        for (int i = 0; i < currLip.length; ++i) {
            if (xMin > currLip[i].x) {
                xMin = currLip[i].x;
            }
            if (yMin > currLip[i].y) {
                yMin = currLip[i].y;
            }
            if (xMax < currLip[i].x) {
                xMax = currLip[i].x;
            }
            if (yMax < currLip[i].y) {
                yMax = currLip[i].y;
            }
        }
        int regionWidth = (int) ((xMax - xMin) * img.getRealScaleX());
        int regionHeight = (int) ((yMax - yMin) * img.getRealScaleY());
        if (regionWidth == 0 || regionHeight == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap originBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap faceBitmap = ((BitmapDrawable) img.drawable).getBitmap();
        int width = faceBitmap.getWidth();
        int height = faceBitmap.getHeight();
        for (int x = 0; x < regionWidth; x++) {
            for (int y = 0; y < regionHeight; y++) {
                // Nearest sampling from the box, in face-bitmap pixels, into the view-sized
                // region. Source columns or rows past the bitmap's far edge are skipped.
                int xf = (int) (x / (regionWidth * 1.0f) * (xMax - xMin)) + (int) (xMin);
                int yf = (int) (y / (regionHeight * 1.0f) * (yMax - yMin)) + (int) (yMin);
                if (xf >= width || yf >= height)
                    continue;
                int facePixel = faceBitmap.getPixel(xf, yf);
                bitmap.setPixel(x, y, facePixel);
                originBitmap.setPixel(x, y, facePixel);
            }
        }

        List<PointF> region0 = new ArrayList<PointF>();

        for (int i = 0; i < currLip.length; ++i) {
            region0.add(new PointF(currLip[i].x, currLip[i].y));
        }

        xMax = Float.MIN_VALUE;
        yMax = Float.MIN_VALUE;
        xMin = Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        for (int i = 0; i < region0.size(); ++i) {
            PointF p = region0.get(i);
            if (xMin > p.x) {
                xMin = p.x;
            }
            if (yMin > p.y) {
                yMin = p.y;
            }
            if (xMax < p.x) {
                xMax = p.x;
            }
            if (yMax < p.y) {
                yMax = p.y;
            }
        }

        // The outline is shifted to the box origin and scaled to the region size. Example: a box x
        // range of 200 to 260 with regionWidth 90 turns x = 230 into 45.
        for (int i = 0; i < region0.size(); ++i) {
            PointF p = region0.get(i);
            p.x -= xMin;
            p.y -= yMin;
        }

        float w0 = xMax - xMin;
        float h0 = yMax - yMin;

        for (int i = 0; i < region0.size(); ++i) {
            PointF p = region0.get(i);
            p.x = p.x / w0 * regionWidth;
            p.y = p.y / h0 * regionHeight;
        }

        HsvFilter hsvFilter = new HsvFilter();
        Image2 image2 = Image2.fromBitmap(bitmap);

        // The distance data is cached and rebuilt only when the region's height or width or the
        // lip outline changes.
        if (distData == null || (distData.length != image2.height || distData[0].length != image2.width) || !region0.equals(distRegion)) {
            distData = hsvFilter.getDistData(image2.height, image2.width, region0);
            distRegion = region0;
        }
        // lipsAlpha / 255 gives the tint strength, which is 1.0 at the default 255.
        hsvFilter.processMultiplyLips(image2, context, Color.red(lipsColor), Color.green(lipsColor), Color.blue(lipsColor), lipsAlpha / 255.0f);
        Image2 originImage = Image2.fromBitmap(originBitmap);
        hsvFilter.combineLips(image2, originImage, distData);

        canvas.drawBitmap(image2.toBitmap(), (int) (xMin * img.getRealScaleX() + shiftX), (int) (yMin * img.getRealScaleY() + img.getMinY()), null);

    }

    /**
     * Cache for drawLips: the distance data for the last region size, and the outline it was built
     * from.
     */
    private int[][] distData = null;
    private List<PointF> distRegion = null;

    /**
     * View-level hue rotation with the same matrix and clamping as Img.adjustHue. value is in
     * degrees within -180..180, zero leaves cm as it is, and the rotation is post-concatenated.
     */
    public void adjustHue(ColorMatrix cm, float value) {
        value = cleanValue(value, 180f) / 180f * (float) Math.PI;
        if (value == 0) return;
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        float[] mat = new float[]
                {
                        lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                        0, 0, 0, 1f, 0,
                        0, 0, 0, 0, 1f};
        cm.postConcat(new ColorMatrix(mat));
    }

    private float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

    private boolean normalized = false;

    /**
     * Histogram equalisation of the face's HSV value channel, done at most once per view. Values
     * are binned into 256 levels, and the cumulative counts are scaled to 0..255. Each pixel's
     * value is then replaced by its bin's entry, while hue and saturation are kept. The new bitmap
     * replaces the face drawable, and its pixels are fully opaque.
     */
    public void normalizeFace() {
        if (normalized) return;
        int imageWidth = ((BitmapDrawable) face.drawable).getBitmap().getWidth();
        int imageHeight = ((BitmapDrawable) face.drawable).getBitmap().getHeight();
        Bitmap HE = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        int totalPixel = imageWidth * imageHeight;
        int[] histogram = new int[256];
        float hsv[] = new float[3];
        for (int i = 0; i < imageWidth; i++) {
            for (int j = 0; j < imageHeight; j++) {
                Color.colorToHSV(((BitmapDrawable) face.drawable).getBitmap().getPixel(i, j), hsv);
                histogram[(int) (hsv[2] * 255.0f)]++;
            }
        }
        float MHE[] = new float[256];
        int sums = 0;
        // Example: with 10000 pixels and 5000 of them at or below level 100, MHE[100] is 127.5; it
        // is truncated to 127 below, so those pixels get the value 127 / 255. The top level always
        // maps to 255.
        for (int i = 0; i < 256; i++) {
            sums += histogram[i];
            MHE[i] = sums * 255.0f / totalPixel;
        }
        for (int i = 0; i < imageWidth; i++) {
            for (int j = 0; j < imageHeight; j++) {
                Color.colorToHSV(((BitmapDrawable) face.drawable).getBitmap().getPixel(i, j), hsv);
                hsv[2] = (int) MHE[(int) (hsv[2] * 255.0f)] / 255.0f;
                HE.setPixel(i, j, Color.HSVToColor(hsv));
            }
        }
        face.drawable = new BitmapDrawable(context.getResources(), HE);
        normalized = true;
    }

    /**
     * Paints the stack from bottom to top: face, lips (top and bottom separately when the mouth is
     * open), blush, beard, mustache, both eyes, eyebrows, eye shadows, eyelashes and hair, then
     * black strips above and below the face box. Nothing is painted in edit mode or when there is
     * no face.
     */
    @Override
    public void draw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        if (this.face == null || this.face.drawable == null) {
            return;
        }
        // The face is drawn without the brightness filter and fully opaque.
        this.face.draw(canvas, false, 255);

        if (isMouthOpenned(this.facePoints)) {
            drawLips(canvas, this.face, getTopLip(this.facePoints));
            drawLips(canvas, this.face, getBottomLip(this.facePoints));
        } else {
            drawLips(canvas, this.face, getBothLips(this.facePoints));
        }
        if (this.blush != null) this.blush.draw(canvas, false, 255);
        if (this.beard != null) this.beard.draw(canvas, false, 255);
        if (this.mustache != null) this.mustache.draw(canvas, false, 255);
        drawEye(canvas, this.getLeftEye(this.facePoints), this.getLeftCenterEye(this.facePoints));
        drawEye(canvas, this.getRightEye(this.facePoints), this.getRightCenterEye(this.facePoints));
        // The two eye fields are reused as scratch for each pair of layers. Resetting them means
        // that a layer whose ids are not both non-zero gets null and draws no artwork.
        eyeDrawableLeft = eyeDrawableRight = null;
        if (eyebrowsIdLeft != 0 && eyebrowsIdRight != 0) {
            eyeDrawableLeft = context.getResources().getDrawable(eyebrowsIdLeft);
            eyeDrawableRight = context.getResources().getDrawable(eyebrowsIdRight);
        }
        drawEyeBrow(canvas, this.getLeftBrow(this.facePoints), eyeDrawableLeft, true);
        drawEyeBrow(canvas, this.getRightBrow(this.facePoints), eyeDrawableRight, false);
        eyeDrawableLeft = eyeDrawableRight = null;
        if (eyeshadowsIdLeft != 0 && eyeshadowsIdRight != 0) {
            eyeDrawableLeft = context.getResources().getDrawable(eyeshadowsIdLeft);
            eyeDrawableRight = context.getResources().getDrawable(eyeshadowsIdRight);
        }
        drawEyeShadows(canvas, this.getLeftEye(this.facePoints), eyeDrawableLeft, true);
        drawEyeShadows(canvas, this.getRightEye(this.facePoints), eyeDrawableRight, false);
        eyeDrawableLeft = eyeDrawableRight = null;

        if (eyelashesIdLeft != 0 && eyelashesIdRight != 0) {
            eyeDrawableLeft = context.getResources().getDrawable(eyelashesIdLeft);
            eyeDrawableRight = context.getResources().getDrawable(eyelashesIdRight);
        }
        drawEyeLashes(canvas, this.getLeftEye(this.facePoints), eyeDrawableLeft, true);
        drawEyeLashes(canvas, this.getRightEye(this.facePoints), eyeDrawableRight, false);

        // Hair comes last among the layers, so it covers the eye makeup.
        if (this.hair != null) this.hair.draw(canvas, false, 255);

        // black out the areas above and below the face
        int minYFace = (int) this.face.getMinY();
        int maxYFace = (int) this.face.getMaxY();

        // Covers the rows above minY and from maxY down, so only the face's vertical span shows.
        canvas.drawRect(0, 0, getWidth(), minYFace, blackPaint);
        canvas.drawRect(0, maxYFace, getWidth(), getHeight(), blackPaint);
    }

    /**
     * Ignores non-positive sizes. Once the view has a size, a face path queued by addFace is
     * loaded.
     */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (newWidth <= 0 || newHeight <= 0) {
            return;
        }
        this.w = newWidth;
        this.h = newHeight;
        if (pendingFacePath != null) {
            addFace(pendingFacePath);
        }
    }

    private RectF hairBounds;
    private RectF blushBounds;
    private String pendingFacePath = null;
    private String pendingHairPath = null;
    private int[] pendingHairPoints = null;
    private RectF pendingHairBounds = null;

    private Drawable eyeDrawableLeft = null;
    private Drawable eyeDrawableRight = null;

    /**
     * Forwards to the overridden draw, so the whole layer stack is painted here; in edit mode
     * nothing is painted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }

        this.draw(canvas);
    }

    /**
     * All touch handling goes through the controller.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return multiTouchController.onTouchEvent(event);
    }

    /**
     * Ignores the touch position. The target is the layer picked by mode, or null for the other
     * modes, which leaves the gesture without an object.
     */
    @Override
    public Img getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
        if (mode == MODE_HAIR) {
            return this.hair;
        } else if (mode == MODE_BLUSH) {
            return this.blush;
        } else if (mode == MODE_BEARD) {
            return this.beard;
        } else if (mode == MODE_MUSTACHE) {
            return this.mustache;
        }
        return null;
    }

    /**
     * Records the touch point, stores the object back into the field for the current mode, then
     * redraws.
     */
    @Override
    public void selectObject(Img imageObject, MultiTouchController.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        if (imageObject != null) {
            if (mode == MODE_HAIR) {
                this.hair = imageObject;
            } else if (mode == MODE_BLUSH) {
                this.blush = imageObject;
            } else if (mode == MODE_BEARD) {
                this.beard = imageObject;
            } else if (mode == MODE_MUSTACHE) {
                this.mustache = imageObject;
            }
        }
        this.invalidate();
    }

    /**
     * Reports the layer's centre, the mean of its two scales (0.6 and 0.8 give 0.7), the separate
     * scales and the angle. Flags derived from mUIMode tell the controller which of these apply.
     */
    @Override
    public void getPositionAndScale(Img imageObject, MultiTouchController.PositionAndScale objPosAndScaleOut) {
        objPosAndScaleOut.set(
                (float) imageObject.getCenterX(),
                (float) imageObject.getCenterY(),
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, // in non-anisotropic mode, only scale X is used (and this is used to scale both X and Y)
                (float) ((imageObject.getScaleX() + imageObject.getScaleY()) / 2),
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, // in anisotropic mode, there is a separate scale factor for X and Y
                (float) imageObject.getScaleX(), (float) imageObject.getScaleY(),
                (mUIMode & UI_MODE_ROTATE) != 0, (float) imageObject.getAngle()
        );
    }

    /**
     * Applies the gesture through Img.setPos and redraws only when the new box still overlaps the
     * display. Returning false tells the controller the change was refused.
     */
    @Override
    public boolean setPositionAndScale(Img imageObject, MultiTouchController.PositionAndScale newObjPosAndScale, MultiTouchController.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);

        Log.d("AAA", " scaleX = " + newObjPosAndScale.getScale() + " scaleY = " + newObjPosAndScale.getScale() + " posX = " + newObjPosAndScale.getXOff() + " posY = " + newObjPosAndScale.getYOff());

        boolean accepted = imageObject.setPos(newObjPosAndScale);
        if (accepted) this.invalidate();
        return accepted;
    }

    public boolean isEnableChangeLips() {
        return enableChangeLips;
    }

    /**
     * Turns lip recolouring on or off and redraws.
     */
    public void setEnableChangeLips(boolean enableChangeLips) {
        this.enableChangeLips = enableChangeLips;
        this.invalidate();
    }
}
