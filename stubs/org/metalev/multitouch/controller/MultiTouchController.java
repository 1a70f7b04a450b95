// Stand-in for the metalev multitouch controller library: a small replacement written from
// FaceView's calls. One finger drags the object the canvas offers; two fingers also scale it and,
// when the object asks for angle updates, turn it. Every change goes through setPositionAndScale.
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {
    private final MultiTouchObjectCanvas<T> objectCanvas;
    private final PointInfo point = new PointInfo();
    private final PositionAndScale current = new PositionAndScale();
    // The object and the fingers as they were when the number of fingers last changed. Moves are
    // measured from there, so a move the canvas rejects does not shift later ones.
    private final PositionAndScale start = new PositionAndScale();
    private final PointInfo startPoint = new PointInfo();
    private T dragged;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        this.objectCanvas = objectCanvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A lifting finger is still in its ACTION_POINTER_UP event, so it is left out.
        point.set(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
        if (action == MotionEvent.ACTION_DOWN) {
            dragged = objectCanvas.getDraggableObjectAtPoint(point);
            if (dragged == null) return false;
            objectCanvas.selectObject(dragged, point);
            restart();
            return true;
        }
        if (dragged == null) return false;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragged = null;
            objectCanvas.selectObject(null, point);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            restart();
        } else if (action == MotionEvent.ACTION_MOVE) {
            float ratio = 1;
            float angle = start.angle;
            // scaleX and scaleY get the same distance ratio here, while the library scales them by
            // the change in the fingers' horizontal and vertical spans.
            if (point.count > 1 && startPoint.dist > 0) ratio = point.dist / startPoint.dist;
            if (point.count > 1 && start.updateAngle) angle += point.angle - startPoint.angle;
            // The canvas reads the scale its flags ask for, so every scale gets the same ratio.
            current.set(start.xOff + point.x - startPoint.x, start.yOff + point.y - startPoint.y,
                    start.updateScale, start.scale * ratio, start.updateScaleXY, start.scaleX * ratio, start.scaleY * ratio,
                    start.updateAngle, angle);
            objectCanvas.setPositionAndScale(dragged, current, point);
        }
        return true;
    }

    private void restart() {
        objectCanvas.getPositionAndScale(dragged, start);
        startPoint.set(point);
    }

    /**
     * The touch: the midpoint of the first two fingers (or the one finger), their distance and
     * the angle of the line between them in radians.
     */
    public static class PointInfo {
        /**
         * This PointInfo exposes none of its values, while the library's offers getters such as
         * getX and getY.
         */
        private float x, y, dist, angle;
        private int count;

        public void set(PointInfo other) {
            x = other.x;
            y = other.y;
            dist = other.dist;
            angle = other.angle;
            count = other.count;
        }

        private void set(MotionEvent event, int skip) {
            float[] xs = new float[2];
            float[] ys = new float[2];
            count = 0;
            for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
                if (i == skip) continue;
                xs[count] = event.getX(i);
                ys[count] = event.getY(i);
                count++;
            }
            // With one finger the "second" finger is the first, giving distance and angle 0.
            float dx = xs[count - 1] - xs[0];
            float dy = ys[count - 1] - ys[0];
            x = (xs[0] + xs[count - 1]) / 2;
            y = (ys[0] + ys[count - 1]) / 2;
            dist = (float) Math.hypot(dx, dy);
            angle = (float) Math.atan2(dy, dx);
        }
    }

    public static class PositionAndScale {
        private float xOff, yOff, scale, scaleX, scaleY, angle;
        private boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }
    }

    public interface MultiTouchObjectCanvas<T> {
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        void selectObject(T obj, PointInfo touchPoint);

        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);
    }
}
