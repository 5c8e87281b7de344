package app.chat;

import java.util.function.Consumer;

import app.ui.UiCallbackRunnable;
import ru.calvinor.app.MainActivity;

/**
 * Failure callback that hands the {@link Throwable} together with the captured code and message
 * to the UI thread of the activity.
 */
public final class ErrorDisplayConsumer implements Consumer {
  public final MainActivity activity;
  public final int code;
  public final String message;

  public ErrorDisplayConsumer(MainActivity activity, int code, String message) {
    this.activity = activity;
    this.code = code;
    this.message = message;
  }

  @Override
  public void accept(Object value) {
    Throwable e = (Throwable) value;
    MainActivity activity = this.activity;
    // Failures can arrive on a worker thread. UiCallbackRunnable mode 1 receives the code, message
    // and error on the UI thread.
    activity.runOnUiThread(new UiCallbackRunnable(activity, this.code, this.message, e, 1));
  }
}
