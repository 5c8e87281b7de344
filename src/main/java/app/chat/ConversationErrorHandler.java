/*
 * Handles a failed conversation-list request. It acts only when the list still has hasMore set and
 * the request's generation equals the list's current requestGeneration. In that case it clears
 * loading and shows the error, unless this was a load-more call on a list that already holds
 * conversations.
 */
package app.chat;

import java.util.function.Consumer;

public final class ConversationErrorHandler implements Consumer {
    public final ConversationList list;
    public final int requestId;
    public final boolean loadMore;

    public ConversationErrorHandler(ConversationList list, int requestId, boolean loadMore) {
        this.list = list;
        this.requestId = requestId;
        this.loadMore = loadMore;
    }

    @Override
    public final void accept(Object arg) {
        ConversationList list = this.list;
        int requestId = this.requestId;
        boolean loadMore = this.loadMore;
        Throwable throwable = (Throwable) arg;
        // A mismatched generation marks a superseded request, so its failure leaves loading and
        // the screen unchanged.
        if (list.hasMore && requestId == list.requestGeneration) {
            list.loading = false;
            // Example: loadMore true with items already shown fails quietly; a first load, or a
            // load-more on an empty list, shows the error.
            if (!loadMore || list.conversations.isEmpty()) {
                list.activity.showError(throwable);
            }
        }
    }
}
