/*
 * Performs one of three actions on an ImageActivity, chosen by the variant code. Code 0 finishes
 * the activity. Code 1 zooms the image view out by a factor of 1/1.5, and any other code zooms it
 * in by 1.5; both zooms pivot on the view's centre.
 */
package app.chat;

import ru.calvinor.app.ImageActivity;

public final class ImageActionRunnable implements Runnable {
    public final int action;
    public final ImageActivity target;

    public ImageActionRunnable(ImageActivity activity, int variant) {
        this.action = variant;
        this.target = activity;
    }

    @Override
    public final void run() {
        ImageActivity activity = this.target;
        switch (this.action) {
            case 0:
                activity.finish();
                return;
            case 1:
                ZoomImageView view = activity.imageView;
                // 1/1.5 is about 0.667, the inverse of the zoom-in factor used below. The pivot is
                // half the view's current width and height.
                view.zoomAt(1.0f / 1.5f, view.getWidth() / 2.0f, view.getHeight() / 2.0f);
                return;
            default:
                ZoomImageView imageView = activity.imageView;
                imageView.zoomAt(1.5f, imageView.getWidth() / 2.0f, imageView.getHeight() / 2.0f);
                return;
        }
    }
}
