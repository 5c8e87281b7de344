/*
 * Shows the push notification status in a TextView, chosen by kind: 0 reports push as off on this
 * phone, 1 shows a local error, and any other kind shows a failed server check. Every branch
 * refreshes the view from NativePushRegistrar's status message.
 */
package app.chat;

import android.widget.TextView;

import java.util.function.Consumer;

import ru.calvinor.app.MainActivity;

public final class PushStatusConsumer implements Consumer {

    public final int kind;
    public final MainActivity activity;
    public final TextView statusView;

    static void showDisabled(MainActivity activity, TextView view) {
        view.setText(NativePushRegistrar.getStatusMessage(activity));
        activity.showToast("Push на этом телефоне выключены");
    }

    static void showError(MainActivity activity, TextView view, Throwable error) {
        view.setText(NativePushRegistrar.getStatusMessage(activity));
        activity.showError(error);
    }

    static void showServerError(MainActivity activity, TextView view, Throwable error) {
        // The server case puts a fixed failure sentence in front of the local status message
        // rather than replacing it.
        view.setText("Не удалось проверить Push на сервере. "
                .concat(NativePushRegistrar.getStatusMessage(activity)));
        activity.showError(error);
    }

    public PushStatusConsumer(MainActivity activity, TextView statusView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.statusView = statusView;
    }

    @Override
    public final void accept(Object o) {
        TextView view = this.statusView;
        // Kind 0 ignores its argument; the other kinds cast it to Throwable, so they must only be
        // given errors.
        switch (this.kind) {
            case 0:
                showDisabled(activity, view);
                return;
            case 1:
                showError(activity, view, (Throwable) o);
                return;
            default:
                showServerError(activity, view, (Throwable) o);
        }
    }

}
