package app.chat;

import android.view.View;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Applies a loaded conversation page to a {@link ConversationView}.
 *
 * <p>Responses are ignored once the view has been released or when a newer request has been
 * started since. Otherwise the conversation, handoff and internal-chat state, the messages and
 * the change cursor are taken over, the title, subtitle and counter labels are updated and the
 * messages, handoff panel and input state are rendered again.</p>
 */
public final class ConversationLoadHandler implements Consumer {
  public final ConversationView chat;
  public final int requestId;
  public final long defaultCursor;

  public ConversationLoadHandler(ConversationView chat, int requestId, long defaultCursor) {
    this.chat = chat;
    this.requestId = requestId;
    this.defaultCursor = defaultCursor;
  }

  @Override
  public void accept(Object value) {
    JSONObject token = (JSONObject) value;
    // Drops stale responses: the view was released, or a newer request has changed currentRequest
    // since this one started.
    if (this.chat.released || this.requestId != this.chat.currentRequest) return;
    this.chat.loadingOlder = false;
    this.chat.conversation = token.optJSONObject("conversation");
    JSONObject page = token.optJSONObject("page");
    if (token.has("handoffs")) this.chat.handoffState = token.optJSONObject("handoffs");
    if (token.has("internal")) {
      this.chat.roomsState = token.optJSONObject("internal");
      this.chat.lastRefreshAt = System.currentTimeMillis();
    }
    // hasOlder changes only on a history load; a plain refresh keeps the earlier value.
    if (this.chat.historyLoading) this.chat.hasOlder = page.optBoolean("hasMore");
    this.chat.mergeMessages(page.optJSONArray("messages"), false);
    // Plain messages are merged before the change list, which is merged with the flag set.
    this.chat.mergeMessages(page.optJSONArray("changes"), true);
    // Falls back to the cursor captured at request time when the page carries no changeCursor.
    this.chat.lastSeq = page.optLong("changeCursor", this.defaultCursor);
    this.chat.titleLabel.setText(ConversationView.optStringOr(this.chat.conversation, "name", "Клиент"));
    String channel = this.chat.channelName();
    String statusLabel;
    // A missing or unknown status gets the same label as an active conversation.
    switch (this.chat.conversation.optString("status")) {
      case "closed" -> statusLabel = "Закрыт";
      case "spam" -> statusLabel = "Спам";
      case "waiting_customer" -> statusLabel = "Ожидает клиента";
      default -> statusLabel = "В работе";
    }
    this.chat.subtitleLabel.setText(channel + " · " + statusLabel);
    // The counter is shown only while draftQuote is non-empty, and its text is set only then.
    this.chat.counterLabel.setVisibility(this.chat.draftQuote.isEmpty() ? View.GONE : View.VISIBLE);
    if (!this.chat.draftQuote.isEmpty()) this.chat.counterLabel.setText(this.chat.draftQuote);
    // Reads historyLoading before the next line clears it, so this render still knows it was a
    // history load.
    this.chat.renderMessages(this.chat.historyLoading, false);
    this.chat.historyLoading = false;
    this.chat.renderHandoff();
    this.chat.updateInputState();
  }
}
