/*
 * Opens a conversation or a room when a row is clicked, depending on the kind given at
 * construction. Kind 0 expects owner to be a ConversationAdapter and opens the conversation's "id"
 * through its list's activity. Any other kind expects a ChatRoomView and opens the room with that
 * id.
 */
package app.chat;

import android.view.View;

import org.json.JSONObject;

public final class ConversationClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final JSONObject conversation;

    public ConversationClickListener(Object owner, JSONObject conversation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(View v) {
        // owner is cast by kind, so pairing a kind with the wrong owner type throws
        // ClassCastException on click.
        switch (this.kind) {
            case 0:
                ConversationAdapter adapter = (ConversationAdapter) this.owner;
                adapter.list.activity.showConversation(this.conversation.optString("id"));
                break;
            default:
                ChatRoomView room = (ChatRoomView) this.owner;
                JSONObject conversation = this.conversation;
                String id = conversation.optString("id");
                room.activity.showRoom(id);
                break;
        }
    }
}
