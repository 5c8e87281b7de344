/*
 * Runs a push subscription for an identity captured by the caller and reports the outcome through
 * one of two callbacks. Every Throwable goes to onError, errors included.
 */
package app.chat;

import android.content.Context;

public final class SubscribeTask implements Runnable {
    public final Context context;
    public final String memberId;
    public final String generation;
    public final String operation;
    public final ApiClient api;
    public final MainThreadTask onSuccess;
    public final FailureCallback onError;

    public SubscribeTask(Context context, String memberId, String generation, String operation,
                         ApiClient api, MainThreadTask onSuccess, FailureCallback onError) {
        this.context = context;
        this.memberId = memberId;
        this.generation = generation;
        this.operation = operation;
        this.api = api;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    public void run() {
        try {
            // Checking both before and after subscribe ties the work to the caller's member,
            // session generation and operation token. A sign-out or disable during the call throws
            // 409 instead of reaching onSuccess.
            NativePushRegistrar.checkIdentity(context, memberId, generation, operation);
            NativePushRegistrar.subscribe(context, api);
            NativePushRegistrar.checkIdentity(context, memberId, generation, operation);
            onSuccess.run();
        } catch (Throwable helperFailure) {
            onError.accept(helperFailure);
        }
    }
}
