/*
 * Fetches a conversation and one page of its messages on a background thread and returns them
 * bundled in a single JSON object. Failures of these two requests propagate as ApiException. The
 * handoffs list and, when includeInternal is set, the internal-chat list are best-effort: a
 * failure leaves their key absent.
 */
package app.chat;

import android.net.Uri;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class LoadMessagesCallable implements Callable {
    public final ConversationView chat;
    public final boolean firstPage;
    public final long afterChange;
    public final boolean includeInternal;

    public LoadMessagesCallable(ConversationView chat, boolean firstPage, long afterChange, boolean internal) {
        this.chat = chat;
        this.firstPage = firstPage;
        this.afterChange = afterChange;
        this.includeInternal = internal;
    }

    @Override
    public final Object call() throws ApiException {
        ApiClient api = chat.activity.session;
        JSONObject conversation = api.getJson(chat.conversationPath(), api.expectedMember);
        api = chat.activity.session;
        // When firstPage is set, the bare messages path is requested; otherwise the query is
        // appended, so afterChange 42 gives ".../messages?afterChange=42".
        JSONObject result = ConversationView.jsonOf("conversation",
                conversation,
                "page",
                api.getJson(chat.conversationPath() + "/messages" + (firstPage ? "" : ("?afterChange=" + afterChange)), api.expectedMember));
        try {
            api = chat.activity.session;
            // The conversation id is URI-encoded so that characters such as "&" or spaces cannot
            // break the query string.
            result.put("handoffs", api.getJson("/api/internal-chat/handoffs?conversationId=" + Uri.encode(chat.conversationId), api.expectedMember));
        } catch (Exception ignored) {
        }
        // Without includeInternal the result has at most the conversation, page and handoffs keys.
        if (!includeInternal) {
            return result;
        }
        try {
            api = chat.activity.session;
            result.put("internal", api.getJson("/api/internal-chat", api.expectedMember));
        } catch (Exception ignored) {
        }
        return result;
    }
}
