/*
 * Applies a loaded conversation page to a ConversationScreen, but ignores it once the screen is
 * closed or when kind no longer equals the screen's requestId. It stores the conversation and any
 * handoffs and internal data, then adds messages followed by changes and moves the change cursor.
 * Finally it redraws the title, status, scroll position and footer.
 */
package app.chat;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ConversationLoadConsumer implements Consumer {
    public final ConversationScreen chat;
    public final int kind;
    public final long cursor;

    public ConversationLoadConsumer(ConversationScreen chat, int kind, long cursor) {
        this.chat = chat;
        this.kind = kind;
        this.cursor = cursor;
    }

    @Override
    public final void accept(Object value) {
        final JSONObject data = (JSONObject) value;
        if (!chat.destroyed) {
            // kind acts as the request number; a response to an older request is dropped so it
            // cannot overwrite newer data.
            if (kind == chat.requestCounter) {
                chat.loading = false;
                chat.conversation = data.optJSONObject("conversation");
                JSONObject page = data.optJSONObject("page");
                if (data.has("handoffs")) {
                    chat.handoffState = data.optJSONObject("handoffs");
                }
                if (data.has("internal")) {
                    chat.roomsState = data.optJSONObject("internal");
                    // The sync time is only updated when internal data actually arrived.
                    chat.lastRefreshAt = System.currentTimeMillis();
                }
                // hasMore is only updated for paging loads. paging is reset after scrollToLatest,
                // so that call still sees the value for this load.
                if (chat.historyLoading) {
                    chat.hasOlder = page.optBoolean("hasMore");
                }
                chat.appendMessages(page.optJSONArray("messages"), false);
                chat.appendMessages(page.optJSONArray("changes"), true);
                // When the page has no changeCursor, the cursor this load started with is kept;
                // for example, a load started at 42 stays at 42.
                chat.lastSeq = page.optLong("changeCursor", cursor);
                chat.titleView.setText(ConversationScreen.optText(chat.conversation, "name", "Клиент"));
                chat.updateTitle();
                chat.feedbackView.setVisibility(chat.draftQuote.isEmpty() ? 8 : 0);
                if (!chat.draftQuote.isEmpty()) {
                    chat.feedbackView.setText(chat.draftQuote);
                }
                chat.scrollToLatest(chat.historyLoading, false);
                chat.historyLoading = false;
                chat.clearPending();
                chat.updateFooter();
            }
        }
    }
}
