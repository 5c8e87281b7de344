/*
 * Wraps one conversation POST as a Callable, chosen by kind: 0 posts a message, 1 an action, 2
 * asks the server to retry a message's media, and any other kind creates a handoff. The first
 * three build their path from the conversation's path, while the handoff uses a fixed path. All go
 * through the activity's auth controller and let ApiException reach the caller.
 */
package app.chat;

import android.net.Uri;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class ChatRequestCallable implements Callable {

    public final int kind;
    public final ConversationScreen chat;
    public final JSONObject body;

    static JSONObject postMessage(ConversationScreen chat, JSONObject body) throws ApiException {
        return chat.activity.authController.postJson(chat.conversationPath() + "/messages", body);
    }

    static JSONObject postAction(ConversationScreen chat, JSONObject body) throws ApiException {
        return chat.activity.authController.postJson(chat.conversationPath() + "/action", body);
    }

    static JSONObject retryMedia(ConversationScreen chat, JSONObject body) throws ApiException {
        // Only the body's id is used here: it is URL-encoded into the path, e.g. id "a b" becomes
        // "a%20b", and an empty JSON object is sent as the body.
        return chat.activity.authController.postJson(chat.conversationPath() + "/messages/"
                + Uri.encode(body.optString("id")) + "/retry-media", new JSONObject());
    }

    static JSONObject postHandoff(ConversationScreen chat, JSONObject body) throws ApiException {
        return chat.activity.authController.postJson("/api/internal-chat/handoffs", body);
    }

    public ChatRequestCallable(ConversationScreen chat, JSONObject body, int kind) {
        this.kind = kind;
        this.chat = chat;
        this.body = body;
    }

    @Override
    public final Object call() throws ApiException {
        switch (this.kind) {
            case 0:
                return postMessage(this.chat, this.body);
            case 1:
                return postAction(this.chat, this.body);
            case 2:
                return retryMedia(this.chat, this.body);
            default:
                return postHandoff(this.chat, this.body);
        }
    }
}
