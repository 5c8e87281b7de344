/*
 * Handles a failed conversation-list load for ConversationsController, using the requestId and
 * append flag captured when the request started.
 */
package app.chat;

import java.util.function.Consumer;

public final class LoadErrorHandler implements Consumer {
    public final int requestId;
    public final ConversationsController controller;
    public final boolean append;

    public LoadErrorHandler(ConversationsController controller, int requestId, boolean append) {
        this.controller = controller;
        this.requestId = requestId;
        this.append = append;
    }

    @Override
    public final void accept(Object value) {
        Throwable error = (Throwable) value;
        // ignore errors of outdated requests
        if (controller.hasMore && this.requestId == controller.requestSeq) {
            // Clearing loading lets the next loadConversations call go ahead.
            controller.loading = false;
            // For an append load that already has items, the error is not shown and the list stays
            // as it is; otherwise the activity shows the error.
            if (this.append && !controller.items.isEmpty()) return;
            controller.activity.showError(error);
        }
    }
}
