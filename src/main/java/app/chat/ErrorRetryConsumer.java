/*
 * Handles the failure of one upload step by adding its error message to the shared list. On an
 * authentication error it stops uploading, refreshes the input state and reports to the activity.
 * Otherwise it asks the controller to continue uploadFiles at the next attempt with the errors
 * gathered so far.
 */
package app.chat;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class ErrorRetryConsumer implements Consumer {
    public final ChatController owner;
    public final ArrayList errors;
    public final ArrayList queue;
    public final int attempt;

    public ErrorRetryConsumer(ChatController owner, ArrayList errors, ArrayList queue, int attempt) {
        this.owner = owner;
        this.errors = errors;
        this.queue = queue;
        this.attempt = attempt;
    }

    @Override
    public final void accept(final Object _err) {
        Throwable err = (Throwable) _err;
        ChatController owner = this.owner;

        // After release the error is dropped, and no further upload starts.
        if (owner.released) return;
        errors.add(ChatController.errorMessage(err));
        if (ChatController.isAuthError(err)) {
            owner.uploading = false;
            owner.updateInputState();
            owner.activity.showError(err);
            return;
        }
        owner.uploadFiles(queue, attempt + 1, errors);
    }
}
