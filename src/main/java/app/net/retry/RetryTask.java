/*
 * Runs one of four deferred jobs chosen by mode, reusing the same four fields with a different
 * meaning in each. The RETRY mode, set by the first constructor, runs a store action under the
 * database lock, retries an upload at once when a network is connected, otherwise queues an
 * offline retry, and falls back to the scheduler on a GuardException. The other modes, built by
 * the second constructor, deliver a request's error or success to MainActivity only if the
 * activity is alive and its navigationToken still matches the one captured when the request began.
 */
package app.net.retry;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.function.Consumer;

import app.chat.AccountStore;
import app.net.actions.StoreAction;
import app.net.guard.Guard;
import app.net.guard.GuardException;
import app.net.model.UploadTarget;
import app.net.store.RecordDatabase;
import app.net.store.RecordStore;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class RetryTask implements Runnable {
    public RetryTask(UploadRunner owner, UploadTarget payload, int attempt, Runnable after) {
        mode = RETRY;
        this.owner = owner;
        this.payload = payload;
        this.attempt = attempt;
        callback = after;
    }

    private static final int RETRY = 0;
    private static final int MODE_ERROR = 1;
    private static final int MODE_SUCCESS = 2;
    public final int mode;
    public final Object owner;
    public final Object payload;
    /**
     * Attempt count in RETRY mode; in the activity modes it carries the navigation token.
     */
    public final int attempt;
    public final Object callback;

    @Override
    public void run() {
        switch (mode) {
            case RETRY: {
                UploadTarget task = (UploadTarget) this.payload;
                int attempt = this.attempt;
                Runnable after = (Runnable) callback;
                UploadRunner owner = (UploadRunner) this.owner;
                Guard executor = owner.executor;
                try {
                    RecordStore store = owner.store;
                    ((RecordDatabase) executor).runLocked(new StoreAction(4, store));
                    ConnectivityManager connectivityManager = (ConnectivityManager) owner.context.getSystemService("connectivity");
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // The early return still passes through finally, so after runs on this path as
                    // well.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        owner.retry(task, attempt);
                        return;
                    }
                    ((RecordDatabase) executor).runLocked(new OfflineRetry(owner, task, attempt));
                } catch (GuardException ignored) {
                    // A GuardException from any step leaves the upload to the scheduler with the
                    // next attempt number, so attempt 2 is rescheduled as 3.
                    owner.scheduler.schedule(task, attempt + 1, false);
                } finally {
                    // after runs once on every exit from the try, whichever path was taken.
                    after.run();
                }
                return;
            }
            case MODE_ERROR: {
                MainActivity owner = (MainActivity) this.owner;
                int requestId = this.attempt;
                String requestKey = (String) this.payload;
                Throwable error = (Throwable) this.callback;
                // Only show the error if the screen and the signed-in account are still the same.
                if (!owner.isDestroyed()
                        && requestId == owner.navigationToken
                        && requestKey.equals(new AccountStore(owner).current().userId)) {
                    owner.showError(error);
                }
                return;
            }
            case MODE_SUCCESS: {
                MainActivity owner = (MainActivity) this.owner;
                int requestId = this.attempt;
                Consumer<JSONObject> onSuccess = (Consumer<JSONObject>) this.payload;
                JSONObject body = (JSONObject) this.callback;
                if (!owner.isDestroyed() && requestId == owner.navigationToken) {
                    if (owner.errorView != null) {
                        // 8 is View.GONE: an earlier error view is hidden before the body reaches
                        // the consumer.
                        owner.errorView.setVisibility(8);
                    }
                    onSuccess.accept(body);
                }
                return;
            }
            // Any mode above 2 hands the Throwable to the Consumer in payload, with the same
            // liveness and token check but without MODE_ERROR's account check.
            default: {
                MainActivity owner = (MainActivity) this.owner;
                int requestId = this.attempt;
                Consumer<Throwable> onError = (Consumer<Throwable>) this.payload;
                Throwable error = (Throwable) this.callback;
                if (!owner.isDestroyed() && requestId == owner.navigationToken) {
                    onError.accept(error);
                }
                return;
            }
        }
    }

    /**
     * The navigation token is stored in attempt, and mode is taken as given, so any value above 2
     * selects the default branch.
     */
    public RetryTask(MainActivity owner, int navigationToken, Object payload, Object callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        attempt = navigationToken;
        this.payload = payload;
        this.callback = callback;
    }
}
