package app.chat;

import android.view.ScaleGestureDetector;

/** Pinch: zooms the view by the gesture's factor around the point between the fingers. */
public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ZoomImageView view;

    public ZoomScaleListener(ZoomImageView view) {
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        this.view.zoomAt(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
    }
}
