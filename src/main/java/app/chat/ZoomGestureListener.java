/*
 * Turns touch gestures into calls on a ZoomImageView: a confirmed single tap becomes a click, a
 * drag pans the image, and a double tap switches between the fitted view and a 2.5x zoom.
 */
package app.chat;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ZoomImageView view;

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        this.view.performClick();
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        // Drags are ignored while the scale detector is active, so a pinch does not also move the
        // image.
        if (view.scaleDetector.isInProgress()) return true;
        // The scroll distances are positive when the finger moves left or up, so subtracting them
        // moves the image with the finger; updateImageMatrix then clamps the result.
        view.translateX -= dx;
        view.translateY -= dy;
        view.updateImageMatrix();
        return true;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    public ZoomGestureListener(ZoomImageView view) {
        this.view = view;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // Any scale above 1.1 counts as zoomed in and resets the view; otherwise the image zooms
        // 2.5x at the tap point, for example from 1 to 2.5.
        if (view.currentScale > 1.1f) {
            view.fitToView();
            return true;
        }
        view.zoomAt(2.5f, e.getX(), e.getY());
        return true;
    }
}
