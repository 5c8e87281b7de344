/*
 * Runs one action on an ImageActivity, chosen by mode: 0 finishes the activity, 1 zooms out, and
 * any other value zooms in, both by a factor of 1.5 around the zoom view's center.
 */
package app.chat;

import ru.calvinor.app.ImageActivity;

public final class ImageZoomRunnable implements Runnable {
    public final int mode;
    public final ImageActivity activity;

    public ImageZoomRunnable(ImageActivity imageActivity, int i) {
        this.mode = i;
        this.activity = imageActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.activity.finish();
                return;
            }
            case 1: {
                ZoomImageView zoomImageView = this.activity.zoomView;
                // Dividing by 1.5 undoes one zoom-in step unless zoomAt's 1 to 6 clamp cut it
                // short: from 3, zooming in gives 4.5 and zooming out returns 3, but from 5
                // zooming in stops at 6 and zooming out gives 4.
                zoomImageView.zoomAt(1.0f / 1.5f, (float)zoomImageView.getWidth() / 2.0f, (float)zoomImageView.getHeight() / 2.0f);
                return;
            }
            default: {
                ZoomImageView zoomImageView = this.activity.zoomView;
                zoomImageView.zoomAt(1.5f, (float)zoomImageView.getWidth() / 2.0f, (float)zoomImageView.getHeight() / 2.0f);
                return;
            }
        }
    }
}
