package app.chat;

import java.util.concurrent.ThreadFactory;

// Names the image worker threads. kind 0 = conversation photo loader, otherwise the photo viewer.
public final class PhotoThreadFactory implements ThreadFactory {
  public final int kind;
  public PhotoThreadFactory(int k) { this.kind = k; }
  @Override public Thread newThread(Runnable r) {
    switch (kind) {
      case 0:
        return new Thread(r, "conversation-photo");
      // Any kind other than 0 gets the viewer name, so an unexpected kind still yields a named
      // thread.
      default:
        return new Thread(r, "photo-viewer");
    }
  }
}
