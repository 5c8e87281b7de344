/*
 * Tracks chat image tiles, decodes image files into small bitmaps and caches them by key, with
 * PreDrawImageListener deciding when to use the cache or queue a decode. Decodes run on a
 * two-thread pool. The cache holds up to 6 MiB of decoded bitmaps. The loading and failed key sets
 * keep a key from being queued twice or retried after it fails. The pending slots can be released
 * for one container or all at once, and shutdown stops everything after setting cancelled.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.calvinor.app.MainActivity;

/** Decodes a conversation's images off the main thread, downscaled to at most about 512 px and
    kept in an LRU cache by file. */
public final class ImageLoader {
  public final MainActivity activity;
  /**
   * Listeners test this first, and they do nothing at all while it returns false.
   */
  public final BooleanSupplier canDraw;
  /**
   * Two threads and a queue of 24 tasks; when both are busy and the queue is full, execute throws
   * RejectedExecutionException, which the pre-draw listener catches.
   */
  public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
      2, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(24),
      new PhotoThreadFactory(0));
  // 6 MiB of decoded bitmaps
  public final BitmapCache cache = new BitmapCache(6291456);
  /**
   * Volatile so that code on other threads sees the flag that shutdown sets.
   */
  public volatile boolean cancelled;
  public final ArrayList<ImageSlot> pending = new ArrayList<>();
  public final HashSet<String> loading = new HashSet<>(), failed = new HashSet<>();

  public ImageLoader(MainActivity activity, BooleanSupplier canDraw) {
    // Lets both core threads end after 30 seconds idle instead of living as long as the loader.
    this.activity = activity; this.canDraw = canDraw; executor.allowCoreThreadTimeOut(true);
  }

  public void clearAll() {
    // The listener is removed before the bitmap is cleared, so a later frame cannot put a picture
    // back into a released tile.
    for (ImageSlot slot : pending) { removeDrawListener(slot); slot.image.setImageDrawable(null); slot.bitmap = null; }
    pending.clear();
  }

  public void shutdown() {
    // Set first so that listeners and tasks checking the flag stop before the sets and cache are
    // emptied.
    cancelled = true;
    clearAll();
    executor.shutdownNow();
    loading.clear();
    cache.evictAll();
    failed.clear();
  }

  public void releaseFor(FrameLayout container) {
    // An explicit iterator allows it.remove while looping; the raw type is why each element needs
    // a cast.
    for (Iterator it = pending.iterator(); it.hasNext();) {
      ImageSlot slot = (ImageSlot) it.next();
      if (slot.container != container) continue;
      removeDrawListener(slot);
      slot.image.setImageDrawable(null);
      slot.bitmap = null;
      it.remove();
    }
  }

  /**
   * Same effect as releaseFor.
   */
  public void release(FrameLayout container) {
    releaseFor(container);
  }

  public static void removeDrawListener(ImageSlot slot) {
    // Android's ViewTreeObserver throws IllegalStateException on a dead observer, hence the
    // isAlive check.
    if (slot.predrawListener != null && slot.container.getViewTreeObserver().isAlive())
      slot.container.getViewTreeObserver().removeOnPreDrawListener(slot.predrawListener);
    // Nulled either way, so a second call does nothing.
    slot.predrawListener = null;
  }

  public static void setBitmap(ImageSlot slot, Bitmap bitmap) {
    // Comparing by identity skips re-setting the same bitmap on every pre-draw.
    if (slot.bitmap == bitmap) return;
    slot.bitmap = bitmap;
    slot.image.setImageBitmap(bitmap);
    // A loaded tile hides its caption; otherwise the caption shows the placeholder text.
    if (slot.loaded) slot.caption.setVisibility(View.GONE);
    else slot.caption.setText(slot.placeholderText);
  }

  /** A failed load: the tile drops any picture and shows its caption. */
  public static void showFailed(ImageSlot slot) {
    slot.image.setImageDrawable(null);
    slot.bitmap = null;
    slot.caption.setVisibility(View.VISIBLE);
  }

  public static Bitmap decodeScaled(File f) {
    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
    // Size-only decode failed, so the file is not a readable image.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    int sample = 1;
    // The sample size doubles until both sides fit in 512; for 3000x2000 it goes 1, 2, 4, 8,
    // giving 375x250. The 1 << 28 limit stops the doubling before it can overflow.
    while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 512) { if (sample >= 1 << 28) return null; sample *= 2; }
    // RGB_565 uses two bytes per pixel and has no alpha, so each bitmap costs half as much against
    // the cache budget.
    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample; options.inPreferredConfig = Bitmap.Config.RGB_565;
    Bitmap decoded = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    if (decoded == null) return null;
    try {
      // Any EXIF read error falls through to the catch and returns the unrotated bitmap.
      int orientation = new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      Matrix matrix = new Matrix();
      switch (orientation) {
        // Mirrored orientations use a negative scale, and TRANSPOSE and TRANSVERSE add a rotation
        // after the flip.
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
        case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
        case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setScale(-1, 1); matrix.postRotate(270); break;
        case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
        case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setScale(-1, 1); matrix.postRotate(90); break;
        case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
        default: return decoded;
      }
      Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
      // createBitmap may hand back the same object, which must not be recycled.
      if (rotated != decoded) decoded.recycle();
      return rotated;
    } catch (IOException | RuntimeException unreadableOrientation) { return decoded; }
  }

}
