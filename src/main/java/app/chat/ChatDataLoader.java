/*
 * Background loader that combines several API reads for a conversation screen into one JSON
 * object. It fetches the conversation and a message page, then adds the handoffs and, when
 * includeInternal is set, the internal chat data. The requests run one after another on the
 * calling thread.
 */
package app.chat;

import android.net.Uri;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class ChatDataLoader implements Callable {
    public final ConversationScreen chat;
    public final boolean includeInternal;
    public final boolean initial;
    public final long afterChange;

    public ChatDataLoader(ConversationScreen chat, boolean initial, long afterChange, boolean includeInternal) {
        this.chat = chat;
        this.initial = initial;
        this.afterChange = afterChange;
        this.includeInternal = includeInternal;
    }

    @Override
    public final Object call() throws ApiException {
        boolean init = initial;
        long after = afterChange;
        boolean internal = includeInternal;
        ApiClient api = chat.activity.authController;
        JSONObject conversation = api.getJson(chat.conversationPath(), api.expectedMember);
        ApiClient pageApi = chat.activity.authController;
        JSONObject conv = ConversationScreen.jsonOf("conversation", conversation,
            "page", pageApi.getJson(chat.conversationPath() + "/messages" + (init ? "" : "?afterChange=" + after), pageApi.expectedMember));
        // Handoffs and internal data are optional: a failure only leaves their key out. Failures
        // of the first two reads propagate and fail the whole load.
        try {
            ApiClient handoffApi = chat.activity.authController;
            conv.put("handoffs", handoffApi.getJson("/api/internal-chat/handoffs?conversationId=" + Uri.encode(chat.conversationId), handoffApi.expectedMember));
        } catch (Exception ignored) {}
        if (internal) {
            try {
                ApiClient internalApi = chat.activity.authController;
                conv.put("internal", internalApi.getJson("/api/internal-chat", internalApi.expectedMember));
            } catch (Exception ignored) {}
        }
        return conv;
    }
}
