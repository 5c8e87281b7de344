package app.chat;

import android.graphics.Bitmap;
import android.util.LruCache;

// LRU cache of decoded bitmaps, sized by their allocated bytes.
public final class BitmapCache extends LruCache<String, Bitmap> {
  public BitmapCache(int maxBytes) { super(maxBytes); }
  /**
   * Measured in bytes, so the cache limit counts memory rather than entries.
   */
  @Override public int sizeOf(String k, Bitmap v) { return v.getAllocationByteCount(); }
}
