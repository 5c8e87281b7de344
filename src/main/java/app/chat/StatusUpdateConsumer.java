package app.chat;

import android.widget.TextView;

import java.util.function.Consumer;

import ru.calvinor.app.MainActivity;

/**
 * Callback that writes the push status of this phone into a {@link TextView}.
 *
 * <ul>
 *   <li><b>mode 0</b> – on success: shows the current status and the message
 *       "Push на этом телефоне выключены".</li>
 *   <li><b>mode 1</b> – on failure: shows the current status and the error.</li>
 *   <li><b>other modes</b> – on failure: shows the status prefixed with
 *       "Не удалось проверить Push на сервере. " and the error.</li>
 * </ul>
 */
public final class StatusUpdateConsumer implements Consumer {
  public final int mode;
  public final MainActivity activity;
  public final TextView statusView;

  public StatusUpdateConsumer(MainActivity activity, TextView view, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.statusView = view;
  }

  @Override
  public void accept(Object value) {
    TextView status = this.statusView;
    MainActivity activity = this.activity;
    switch (mode) {
      case 0 -> {
        // The status is read again after the call, so it shows the state that is current now.
        status.setText(NativePush.getStatusMessage(activity));
        activity.showToast("Push на этом телефоне выключены");
      }
      case 1 -> {
        Throwable e = (Throwable) value;
        status.setText(NativePush.getStatusMessage(activity));
        activity.showError(e);
      }
      default -> {
        Throwable e = (Throwable) value;
        // The prefix ends with a space that separates it from the status text.
        status.setText("Не удалось проверить Push на сервере. ".concat(NativePush.getStatusMessage(activity)));
        activity.showError(e);
      }
    }
  }
}
