/*
 * Holds one image tile's views and state: the bitmap shown, whether it loaded, and its pre-draw
 * listener.
 */
package app.chat;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class ImageSlot {
  public final String key, placeholderText;
  public final FrameLayout container;
  public final ImageView image;
  public final TextView caption;
  /**
   * ImageLoader.setBitmap compares this by identity to skip redundant updates.
   */
  public Bitmap bitmap;
  public boolean loaded;
  public PreDrawImageListener predrawListener;

  public ImageSlot(String key, String placeholderText, FrameLayout container,
      ImageView image, TextView caption) {
    this.key = key; this.placeholderText = placeholderText; this.container = container;
    this.image = image; this.caption = caption;
  }
}
