/*
 * Receives a failed request's Throwable and passes it, together with the request code and tag, to
 * a RetryTask of kind 1 posted to the UI thread.
 */
package app.chat;

import java.util.function.Consumer;

import app.net.retry.RetryTask;
import ru.calvinor.app.MainActivity;

public final class ErrorConsumer2 implements FailureCallback {
    public final MainActivity activity;
    public final int requestCode;
    public final String tag;

    public ErrorConsumer2(MainActivity activity, int requestCode, String tag) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.tag = tag;
    }

    @Override
    public final void accept(Object value) {
        Throwable error = (Throwable) value;
        activity.runOnUiThread(new RetryTask(activity, requestCode, this.tag, error, 1));
    }
}
