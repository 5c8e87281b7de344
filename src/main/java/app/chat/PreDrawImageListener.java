/*
 * On every frame, a visible tile gets its cached bitmap or has a decode queued under its key. A
 * tile that is fully off screen has its bitmap dropped. All state lives in the shared ImageLoader.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.concurrent.RejectedExecutionException;

import app.tasks.MultiTaskRunnable;

// Before each draw, shows the cached bitmap or queues its decode while the container is visible,
// and drops the bitmap again once the container scrolls out of view.
public final class PreDrawImageListener implements ViewTreeObserver.OnPreDrawListener {
  public final ImageLoader loader;
  public final FrameLayout container;
  public final ImageSlot slot;
  public PreDrawImageListener(ImageLoader loader, FrameLayout container, ImageSlot slot) {
    this.loader = loader; this.container = container; this.slot = slot;
  }
  @Override public boolean onPreDraw() {
    ImageLoader loader = this.loader; View container = this.container; ImageSlot slot = this.slot;
    // Returning true lets the frame draw even when nothing is done.
    if (loader.cancelled || !loader.canDraw.getAsBoolean()) return true;
    // This is false only when no part of the container is on screen.
    if (container.getGlobalVisibleRect(new Rect())) {
      Bitmap bitmap = loader.cache.get(slot.key);
      if (bitmap != null) ImageLoader.setBitmap(slot, bitmap);
      else if (!loader.cancelled && !loader.loading.contains(slot.key) && !loader.failed.contains(slot.key)) {
        // The key is marked before execute, so the next frame will not queue it again. On
        // rejection the mark is removed, so a later frame retries.
        loader.loading.add(slot.key);
        try { loader.executor.execute(new MultiTaskRunnable(11, loader, slot)); } catch (RejectedExecutionException waitForRetry) { loader.loading.remove(slot.key); }
      }
    } else if (slot.bitmap != null) {
      slot.image.setImageDrawable(null);
      slot.bitmap = null;
      // A loaded tile shows its caption again while it has no picture.
      if (slot.loaded) slot.caption.setVisibility(View.VISIBLE);
    }
    return true;
  }
}
