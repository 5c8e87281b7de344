/*
 * Opens the message menu for one message payload on a long press and returns true so the long
 * click counts as handled.
 */
package app.chat;

import android.view.View;

import org.json.JSONObject;

public final class MessageLongClickListener implements View.OnLongClickListener {
    public final ConversationScreen chat;
    public final JSONObject payload;

    public MessageLongClickListener(ConversationScreen chat, JSONObject payload) {
        this.chat = chat;
        this.payload = payload;
    }

    @Override
    public final boolean onLongClick(View view) {
        chat.showMessageMenu(payload);
        return true;
    }
}
