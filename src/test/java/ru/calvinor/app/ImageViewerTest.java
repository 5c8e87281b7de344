/*
 * Follows a photo tap in conversation c2 to the ImageActivity it starts, builds that activity from
 * the captured intent, and drives its ZoomImageView both directly and through ZoomGestureListener.
 * One test checks fitting, the +/− steps, a double tap, a capped zoom, bounded panning and
 * closing. The other changes the intent's sessionGeneration extra and expects the viewer to finish
 * during setup.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.chat.ZoomGestureListener;
import app.chat.ZoomImageView;
import standin.Screen;

/** Job 14: an image attachment opens in the viewer, fitted, with zoom, pan and close; others are refused. */
public class ImageViewerTest extends JobCase {

    /**
     * Catches the intent the app started instead of letting it run, checks that it targets
     * ImageActivity, then builds that activity with the same intent.
     */
    private ImageActivity openPhoto() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Олег Соколов");
        tap("conversation-photo-f-photo");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, started).setup().get();
        // The image loads asynchronously. This loop polls up to 100 times, 20 ms apart (about two
        // seconds), until a width is known or the error view is visible (0 is View.VISIBLE).
        for (int i = 0; i < 100 && viewer.imageView.imageWidth == 0 && viewer.errorView.getVisibility() != 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return viewer;
    }

    @Test
    public void photoOpensFittedZoomsPansAndCloses() throws Exception {
        ImageActivity viewer = openPhoto();
        ZoomImageView image = viewer.imageView;
        assertEquals(64, image.imageWidth);
        assertEquals(1f, image.currentScale, 0.001f);
        Screen.tap(viewer, "+");
        // From the fitted scale of 1, + must give 1.5 and − must bring it back to 1.
        assertEquals(1.5f, image.currentScale, 0.001f);
        Screen.tap(viewer, "−");
        assertEquals(1f, image.currentScale, 0.001f);
        ZoomGestureListener gestures = new ZoomGestureListener(image);
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() / 2f, 0);
        // A double tap at the view's centre must take the scale from 1 to 2.5.
        gestures.onDoubleTap(tap);
        assertEquals(2.5f, image.currentScale, 0.001f);
        // A factor of 10 from 2.5 would give 25, but the expected scale is 6, so zoomAt must cap
        // the scale at 6.
        image.zoomAt(10f, 0, 0);
        assertEquals(6f, image.currentScale, 0.001f);
        // A huge scroll in one direction must leave translateX at 0, so panning is expected to
        // stay within the image's bounds.
        gestures.onScroll(tap, tap, -100000f, -100000f);
        assertEquals(0f, image.translateX, 0.001f);
        Screen.tap(viewer, "По размеру");
        assertEquals(1f, image.currentScale, 0.001f);
        Screen.tap(viewer, "‹");
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void imageOfAnEndedSessionIsNotShown() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Олег Соколов");
        tap("conversation-photo-f-photo");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A sessionGeneration that doesn't match the current one must make the viewer finish
        // during setup.
        started.putExtra("sessionGeneration", "an older one");
        ActivityController<ImageActivity> viewer = Robolectric.buildActivity(ImageActivity.class, started).setup();
        assertTrue(viewer.get().isFinishing());
    }
}
