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

    public LoadErrorHandler(ConversationsController conversationsController, int requestId, boolean append) {
        this.controller = conversationsController;
        this.requestId = requestId;
        this.append = append;
    }

    @Override
    public final void accept(java.lang.Object object) {
        ConversationsController conversationsController;
        Throwable error = (Throwable)object;
        ConversationsController conversationsController2 = this.controller;
        // ignore errors of outdated requests
        if (conversationsController2.hasMore && this.requestId == conversationsController2.requestSeq) {
            // Clearing loading lets the next loadConversations call go ahead.
            conversationsController2.loading = false;
            ConversationsController conversationsController3 = conversationsController2;
            // For an append load that already has items, the error is not shown and the list stays
            // as it is; otherwise the activity shows the error.
            if (this.append && !conversationsController3.items.isEmpty()) return;
            conversationsController = conversationsController3;
            conversationsController.activity.showError(error);
            return;
        }
    }
}
