/*
 * Shows an image with pinch, pan and double-tap zoom by keeping its own transform. fitScale fits
 * the whole image into the view, currentScale multiplies that between 1 and 6, and translateX and
 * translateY place the result. Gesture listeners and zoomAt change these values, and
 * updateImageMatrix then clamps the offsets and applies a single matrix. A size change refits the
 * image.
 */
package app.chat;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import ru.calvinor.app.ImageActivity;

public final class ZoomImageView extends androidx.appcompat.widget.AppCompatImageView {
    public final GestureDetector gestureDetector;
    /**
     * Assigned by setAnimatedBitmap. While imageWidth is 0, neither fitToView nor updateImageMatrix
     * does anything.
     */
    public int imageWidth;
    public int imageHeight;
    public final ScaleGestureDetector scaleDetector;
    public final Matrix imageMatrix = new Matrix();
    public float currentScale = 1.0f;
    public float translateX = 0.0f;
    public float translateY = 0.0f;
    public float fitScale = 1.0f;

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.fitToView();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        this.scaleDetector.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    public final void fitToView() {
        if (this.imageWidth <= 0 || this.imageHeight <= 0) return;
        if (this.getWidth() <= 0 || this.getHeight() <= 0) return;
        // Example: a 1000x500 image in a 500x500 view gives min(0.5, 1.0) = 0.5, so the image is
        // drawn at 500x250 and translateY = (500 - 250) / 2 = 125.
        this.fitScale = Math.min((float)this.getWidth() / (float)this.imageWidth, (float)this.getHeight() / (float)this.imageHeight);
        this.currentScale = 1.0f;
        this.translateX = ((float)this.getWidth() - (float)this.imageWidth * this.fitScale) / 2.0f;
        this.translateY = ((float)this.getHeight() - (float)this.imageHeight * this.fitScale) / 2.0f;
        this.updateImageMatrix();
    }

    public final void zoomAt(float newScaleFactor, float focusX, float focusY) {
        if (this.imageWidth <= 0 || Float.isNaN(newScaleFactor) || Float.isInfinite(newScaleFactor)) {
            return;
        }
        // Example: at currentScale 4, a factor of 2 clamps to 6, so scaleRatio is 1.5. The image
        // point under the focus stays put because its distance from the focus grows by that same
        // ratio.
        float newScale = Math.max(1.0f, Math.min(6.0f, this.currentScale * newScaleFactor));
        float scaleRatio = newScale / this.currentScale;
        this.translateX = focusX - (focusX - this.translateX) * scaleRatio;
        this.translateY = focusY - (focusY - this.translateY) * scaleRatio;
        this.currentScale = newScale;
        this.updateImageMatrix();
    }

    /** Shows a decoded image fitted to the view; the sizes are stored first, as fitToView needs them. */
    public final void setAnimatedBitmap(android.graphics.Bitmap bitmap) {
        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();
        this.setImageBitmap(bitmap);
        this.fitToView();
    }

    public final void fitToWindow() {
        this.fitToView();
    }

    public final void fitToScreen() {
        this.fitToView();
    }

    public final void zoomIn() {
        new ImageActionRunnable((ImageActivity) this.getContext(), 2).run();
    }

    public final void zoomOut() {
        new ImageActionRunnable((ImageActivity) this.getContext(), 1).run();
    }

    public ZoomImageView(ImageActivity imageActivity) {
        super(imageActivity);
        this.setScaleType(ImageView.ScaleType.MATRIX);
        this.setFocusable(true);
        this.setClickable(true);
        this.scaleDetector = new ScaleGestureDetector(imageActivity, new ZoomScaleListener(this));
        this.gestureDetector = new GestureDetector(imageActivity, new ZoomGestureListener(this));
    }

    public final void updateImageMatrix() {
        if (this.imageWidth <= 0) return;
        if (this.getWidth() <= 0 || this.getHeight() <= 0) return;
        // Example: fitScale 0.5 with currentScale 2 draws a 1000-pixel-wide image at 1000 pixels
        // in a 500-wide view, so translateX is held between -500 and 0.
        float effectiveScale = this.fitScale * this.currentScale;
        float scaledWidth = (float)this.imageWidth * effectiveScale;
        float scaledHeight = (float)this.imageHeight * effectiveScale;
        // center when smaller than the view, otherwise keep the image edges inside the view
        this.translateX = scaledWidth <= (float)this.getWidth() ? ((float)this.getWidth() - scaledWidth) / 2.0f : Math.max((float)this.getWidth() - scaledWidth, Math.min(0.0f, this.translateX));
        this.translateY = scaledHeight <= (float)this.getHeight() ? ((float)this.getHeight() - scaledHeight) / 2.0f : Math.max((float)this.getHeight() - scaledHeight, Math.min(0.0f, this.translateY));
        Matrix matrix = this.imageMatrix;
        // The scale is set before the translation is appended, so the translate values are in view
        // pixels, not image pixels.
        matrix.setScale(effectiveScale, effectiveScale);
        matrix.postTranslate(this.translateX, this.translateY);
        this.setImageMatrix(matrix);
    }
}
