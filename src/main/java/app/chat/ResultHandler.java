/*
 * Handles a successful JSON response, and kind decides how owner and dialog are cast. Kind 0
 * clears the busy flag and the stored attempt key and dismisses the note dialog. If the screen is
 * still alive, it also records the returned lastHandoff, re-renders and reloads. Any other kind
 * either opens the conversation named in dialog, when action is accept, or reloads the room's
 * messages.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * kind 0 finishes a handoff note for ConversationScreen. Any other kind serves ChatRoom, where
 * dialog holds the JSON object.
 */
public final class ResultHandler implements Consumer {
    public final int kind;
    public final Object owner;
    public final String action;
    public final Object dialog;

    public ResultHandler(int kind, Object owner, Object dialog, String action) {
        this.kind = kind;
        this.owner = owner;
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void accept(Object argument) {
        JSONObject result = (JSONObject) argument;
        switch (kind) {
            case 0: {
                ConversationScreen chat = (ConversationScreen) owner;
                chat.busy = false;
                SharedPreferences prefs = chat.prefs;
                // action holds the attempt key here, so the entry stored under that key is dropped
                // now that the request succeeded.
                prefs.edit().remove(action).apply();
                AlertDialog dialog = (AlertDialog) this.dialog;
                // The dialog is dismissed even when the screen is destroyed; only the later screen
                // updates are skipped.
                dialog.dismiss();
                if (!chat.destroyed) {
                    JSONObject lastHandoff = result.optJSONObject("lastHandoff");
                    if (lastHandoff != null) {
                        JSONObject handoff = chat.handoffState;
                        ConversationScreen.putQuietly(handoff, "lastHandoff", lastHandoff);
                        // For a draftKey of "d:" and a handoff id "h1", the key removed is
                        // "d:hide:h1:pending".
                        prefs.edit().remove(chat.draftKey + "hide:" + lastHandoff.optString("id") + ":pending").apply();
                    }
                    chat.lastState = "";
                    chat.renderHandoff();
                    chat.reload();
                }
                break;
            }
            default: {
                ChatRoom room = (ChatRoom) owner;
                // Only the exact string accept opens a conversation; any other action reloads
                // messages.
                if (action.equals("accept")) {
                    String conversationId = ((JSONObject) dialog).optString("conversationId");
                    room.activity.openConversation(conversationId);
                } else {
                    room.loadMessages();
                }
                break;
            }
        }
    }
}
