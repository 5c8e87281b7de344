/*
 * Receives a failed push subscription's Throwable and passes it, together with the navigation
 * token and session generation, to a RetryTask of kind 1 posted to the UI thread.
 */
package app.chat;

import app.net.retry.RetryTask;
import ru.calvinor.app.MainActivity;

public final class PushErrorConsumer implements FailureCallback {
    public final MainActivity activity;
    public final int navigationToken;
    public final String sessionGeneration;

    public PushErrorConsumer(MainActivity activity, int navigationToken, String sessionGeneration) {
        this.activity = activity;
        this.navigationToken = navigationToken;
        this.sessionGeneration = sessionGeneration;
    }

    @Override
    public final void accept(Object value) {
        Throwable error = (Throwable) value;
        activity.runOnUiThread(new RetryTask(activity, navigationToken, this.sessionGeneration, error, 1));
    }
}
