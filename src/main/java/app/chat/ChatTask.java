/*
 * Runs chat-room actions chosen by an action code: paging in older messages, scrolling to the
 * bottom, opening the room list, room settings, and sending the typed message. Async work goes
 * through the activity as an InternalChatCallable or SendRequest, paired with ResultConsumer
 * handlers whose codes match. The guards set here (loading, sending) are cleared by those handlers.
 */
package app.chat;

import java.util.UUID;

import org.json.JSONObject;

import app.net.ApiCallable;
import ru.calvinor.app.MainActivity;

public final class ChatTask implements Runnable {
    public final ChatRoom room;
    public final int action;

    public ChatTask(ChatRoom chatRoom, int i) {
        this.action = i;
        this.room = chatRoom;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Loads only when no load is running, more messages are reported, and there is a
                // positive oldest sequence to page back from.
                if (!this.room.loading && this.room.hasMore && this.room.oldestSeq > 0) {
                    // Set before starting so repeated triggers do not start a second request;
                    // ResultConsumer 4 or 5 clears it.
                    this.room.loading = true;
                    InternalChatCallable internalChatCallable = new InternalChatCallable(this.room, 2);
                    ResultConsumer resultConsumer = new ResultConsumer(this.room, 4);
                    ResultConsumer resultConsumer2 = new ResultConsumer(this.room, 5);
                    this.room.activity.runAsyncWithErrorHandler(internalChatCallable, resultConsumer, resultConsumer2);
                    return;
                }
                return;
            case 1:
                // Clamped at 0 so content shorter than the view does not scroll to a negative
                // offset.
                this.room.scrollView.scrollTo(0, Math.max(0, this.room.messagesLayout.getHeight() - this.room.scrollView.getHeight()));
                return;
            case 2:
                this.room.activity.openRoom("");
                return;
            case 3:
                if (this.room.hasRoomId()) {
                    JSONObject settings = this.room.roomSettings;
                    MainActivity activity = this.room.activity;
                    // Settings open only when the loaded room reports canManage; a missing room
                    // object counts as not allowed and shows a toast.
                    if (settings == null || !settings.optBoolean("canManage")) {
                        activity.showToast("Настройки группы доступны руководителю группы");
                        return;
                    }
                    InternalChatCallable internalChatCallable2 = new InternalChatCallable(this.room, 1);
                    ResponseConsumer responseConsumer = new ResponseConsumer(2, this.room, settings);
                    activity.runAsync(internalChatCallable2, responseConsumer);
                    return;
                } else if (this.room.roomInfo.optJSONArray("members") == null) {
                    this.room.loadMessages();
                    return;
                } else {
                    this.room.showRoomDialog(null);
                    return;
                }
            default:
                // Sends only when no send is in flight and isDraftOwner holds; empty or
                // whitespace-only text is ignored.
                if (!this.room.sending && this.room.isDraftOwner()) {
                    String text = this.room.messageField.getText().toString().trim();
                    if (!text.isEmpty()) {
                        // A changed message gets a fresh request id; a resend of the same text keeps it
                        if (!text.equals(this.room.requestBody)) {
                            this.room.requestBody = text;
                            this.room.requestId = UUID.randomUUID().toString();
                        }
                        // commit() writes synchronously, so the stored id, body and raw draft are
                        // saved before the request is started.
                        this.room.prefs.edit().putString(this.room.draftKey() + ":requestId", this.room.requestId).putString(this.room.draftKey() + ":requestBody", this.room.requestBody).putString(this.room.draftKey(), this.room.messageField.getText().toString()).commit();
                        // Blocks further sends and edits until ResultConsumer 0 or 1 clears sending
                        // and re-enables the inputs.
                        this.room.sending = true;
                        this.room.sendButton.setEnabled(false);
                        this.room.messageField.setEnabled(false);
                        // Read after the possible regeneration, so the request carries the id that
                        // was just stored.
                        String requestId = this.room.requestId;
                        ApiCallable chatMessageCallable = new ApiCallable(this.room, text, requestId, 4);
                        ResultConsumer resultConsumer3 = new ResultConsumer(this.room, 0);
                        ResultConsumer resultConsumer4 = new ResultConsumer(this.room, 1);
                        this.room.activity.runAsyncWithErrorHandler(chatMessageCallable, resultConsumer3, resultConsumer4);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
