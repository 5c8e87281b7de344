/*
 * Handles the results of asynchronous chat-room work for a ChatRoom. The action code says which
 * outcome is being delivered: a sent message, a send failure, a room list, older messages, a room
 * with its messages, or a load or sync error. Success codes receive a JSONObject and error codes a
 * Throwable, so the action must match the callback slot it is registered in. Each branch first
 * clears the guard its request set (sending for a send, loading for a load, syncPending for code
 * 3). Only then does it touch views, and the loading branches skip rendering when the room is no
 * longer active.
 */
package app.chat;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raw Consumer whose argument is cast per action, so passing the wrong kind of object for the code
 * throws ClassCastException.
 */
public final class ResultConsumer implements Consumer {
    public final ChatRoom chat;
    public final int action;

    public ResultConsumer(ChatRoom chatRoom, int i) {
        this.action = i;
        this.chat = chatRoom;
    }

    @Override
    public final void accept(Object value) {
        Throwable error;
        switch (this.action) {
            case 0:
                JSONObject sent = (JSONObject) value;
                // Clearing sending and re-enabling the inputs lets ChatTask's send branch accept the
                // next message.
                this.chat.sending = false;
                this.chat.sendButton.setEnabled(true);
                this.chat.messageField.setEnabled(true);
                this.chat.messageField.setText("");
                // Removes the saved draft together with its stored request id and body, so the
                // accepted text is not restored as a pending send.
                this.chat.prefs.edit().remove(this.chat.draftKey()).remove(this.chat.draftKey() + ":requestId").remove(this.chat.draftKey() + ":requestBody").apply();
                this.chat.requestBody = "";
                // A new random id marks the next send as a distinct request; ChatTask keeps an id
                // only while the text still equals requestBody.
                this.chat.requestId = UUID.randomUUID().toString();
                this.chat.loadMessages();
                // Posted so the scroll runs after the reloaded messages are laid out; ChatTask
                // action 1 scrolls to the bottom.
                this.chat.scrollView.post(new ChatTask(this.chat, 1));
                return;
            case 1:
                error = (Throwable) value;
                // The draft, request id and body are left as they are, so retrying the same text
                // sends the same request id again.
                this.chat.sending = false;
                this.chat.sendButton.setEnabled(true);
                this.chat.messageField.setEnabled(true);
                this.chat.activity.showError(error);
                return;
            case 2:
                JSONObject roomList = (JSONObject) value;
                // The load guard is reset even when the room is inactive, so a later load is not
                // blocked.
                this.chat.loading = false;
                if (this.chat.active) {
                    this.chat.roomInfo = roomList;
                    this.chat.messagesLayout.removeAllViews();
                    // Old cards are cleared before rebuilding; an empty rooms array adds a single
                    // placeholder label instead.
                    JSONArray rooms = UiUtils.optArray("rooms", this.chat.roomInfo);
                    if (rooms.length() == 0) {
                        this.chat.messagesLayout.addView(UiUtils.createText(this.chat.activity, "Пока нет доступных групп", 16, UiUtils.TEXT_DARK));
                    }
                    for (int i = 0; i < rooms.length(); i++) {
                        JSONObject room = rooms.optJSONObject(i);
                        if (room != null) {
                            LinearLayout card = UiUtils.createVerticalLayout(this.chat.activity);
                            UiUtils.setPaddingDp(card, 16);
                            // Rooms with unread messages get the accent background and the rest
                            // get -1, which is opaque white as an ARGB int.
                            card.setBackground(UiUtils.roundedBox(room.optInt("unread") > 0 ? UiUtils.CHIP_BG : -1, UiUtils.dp(this.chat.activity, 16), UiUtils.BORDER, 1));
                            card.addView(UiUtils.createHeading(this.chat.activity, room.optString("name")));
                            // For example, memberCount 5, unread 2 and pending 0 gives the count,
                            // then one unread segment; a zero count adds no segment.
                            card.addView(UiUtils.createText(this.chat.activity, room.optInt("memberCount") + " участников" + (room.optInt("unread") > 0 ? " · Новых: " + room.optInt("unread") : "") + (room.optInt("pending") > 0 ? " · Передач: " + room.optInt("pending") : ""), 13, UiUtils.TEXT_HINT));
                            TextView lastMessage = UiUtils.createText(this.chat.activity, UiUtils.optText("lastMessage", room), 15, UiUtils.TEXT_DARK);
                            lastMessage.setMaxLines(2);
                            card.addView(lastMessage);
                            // Tapping a card hands this room object to ItemClickListener action 1.
                            card.setOnClickListener(new ItemClickListener(this.chat, room, 1));
                            this.chat.messagesLayout.addView(card);
                            UiUtils.addSpacer(this.chat.messagesLayout, 12);
                        }
                    }
                    return;
                }
                return;
            case 3:
                error = (Throwable) value;
                // Only the sync flag is cleared; this error is not shown to the user.
                this.chat.syncPending = false;
                return;
            case 4:
                JSONObject olderMessages = (JSONObject) value;
                this.chat.loading = false;
                if (this.chat.active) {
                    // true tells renderMessages these are older messages, the page requested by
                    // ChatTask action 0.
                    this.chat.renderMessages(olderMessages, true);
                    return;
                }
                return;
            case 5:
                error = (Throwable) value;
                this.chat.loading = false;
                if (this.chat.active) {
                    this.chat.activity.showError(error);
                    return;
                }
                return;
            case 6:
                error = (Throwable) value;
                this.chat.loading = false;
                if (this.chat.active) {
                    this.chat.activity.showError(error);
                    return;
                }
                return;
            case 7:
                JSONObject roomResponse = (JSONObject) value;
                this.chat.loading = false;
                if (this.chat.active) {
                    // If the response has no room object, the title keeps its current text, but
                    // the messages are still rendered.
                    this.chat.roomSettings = roomResponse.optJSONObject("room");
                    if (this.chat.roomSettings != null) {
                        this.chat.titleView.setText(this.chat.roomSettings.optString("name", "Чат отдела"));
                    }
                    // false marks a fresh page rather than an older one.
                    this.chat.renderMessages(roomResponse, false);
                    return;
                }
                return;
            default:
                // Any action code above 7 is treated as an error callback.
                error = (Throwable) value;
                this.chat.loading = false;
                if (this.chat.active) {
                    this.chat.activity.showError(error);
                    return;
                }
                return;
        }
    }
}
