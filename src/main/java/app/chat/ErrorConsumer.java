/*
 * Failure step of the same paged sequence. It records the error message; a fatal error stops
 * loading and is shown, and any other error moves on to the next index.
 */
package app.chat;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class ErrorConsumer implements Consumer {

    public final ConversationScreen owner;
    public final ArrayList errors;
    public final ArrayList pending;
    public final int page;

    public ErrorConsumer(ConversationScreen owner, ArrayList errors, ArrayList pending, int page) {
        this.owner = owner;
        this.errors = errors;
        this.pending = pending;
        this.page = page;
    }

    @Override
    public void accept(Object errorObj) {
        ConversationScreen self = owner;
        Throwable error = (Throwable) errorObj;
        if (self.closed) return;

        // Recorded before the fatal check, so fatal errors also end up in the list.
        errors.add(ConversationScreen.errorMessage(error));

        if (ConversationScreen.isFatal(error)) {
            owner.loading = false;
            owner.resetLoading();
            owner.activity.showError(error);
            return;
        }

        self.loadPage(pending, page + 1, errors);
    }
}
