/*
 * Runs one of three deferred jobs chosen by mode, reusing the same four fields with a different
 * meaning in each. They deliver a request's error or success to MainActivity only if the
 * activity is alive and its navigationToken still matches the one captured when the request began.
 */
package app.net.retry;


import android.view.View;

import java.util.function.Consumer;

import app.chat.SessionStore;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class RetryTask implements Runnable {
    private static final int MODE_ERROR = 1;
    private static final int MODE_SUCCESS = 2;
    public final int mode;
    public final Object owner;
    public final Object payload;
    public final int navigationToken;
    public final Object callback;

    @Override
    public void run() {
        switch (mode) {
            case MODE_ERROR: {
                MainActivity owner = (MainActivity) this.owner;
                String sessionGeneration = (String) this.payload;
                Throwable error = (Throwable) this.callback;
                // Only show the error if the screen and the signed-in account are still the same.
                if (!owner.isDestroyed()
                        && navigationToken == owner.navigationToken
                        && sessionGeneration.equals(new SessionStore(owner).loadSession().generation)) {
                    owner.showError(error);
                }
                return;
            }
            case MODE_SUCCESS: {
                MainActivity owner = (MainActivity) this.owner;
                Consumer<JSONObject> onSuccess = (Consumer<JSONObject>) this.payload;
                JSONObject body = (JSONObject) this.callback;
                if (!owner.isDestroyed() && navigationToken == owner.navigationToken) {
                    if (owner.errorView != null) {
                        // An earlier error view is hidden before the body reaches the consumer.
                        owner.errorView.setVisibility(View.GONE);
                    }
                    onSuccess.accept(body);
                }
                return;
            }
            // Any mode above 2 hands the Throwable to the Consumer in payload, with the same
            // liveness and token check but without MODE_ERROR's account check.
            default: {
                MainActivity owner = (MainActivity) this.owner;
                Consumer<Throwable> onError = (Consumer<Throwable>) this.payload;
                Throwable error = (Throwable) this.callback;
                if (!owner.isDestroyed() && navigationToken == owner.navigationToken) {
                    onError.accept(error);
                }
                return;
            }
        }
    }

    /**
     * The mode is taken as given, so any value above 2 selects the default branch.
     */
    public RetryTask(MainActivity owner, int navigationToken, Object payload, Object callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.navigationToken = navigationToken;
        this.payload = payload;
        this.callback = callback;
    }
}
