/*
 * Runs one chat action, chosen by action, against a ConversationScreen and a message or request
 * JSON payload. Actions 0 to 2 send accept, reject or cancel for the payload's id through
 * chat.runAsync, with a ChatEventConsumer of kind 2 handling the result. Action 3 does the same
 * with a ChatRequestCallable and a consumer of kind 10. The remaining actions work on the screen
 * directly: they show the message menu, remove a message, open a conversation, start an edit, copy
 * text, or apply a message change with a flag that depends on the action.
 */
package app.chat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;

import org.json.JSONObject;

import app.net.ApiCallable;

public final class ChatActionTask implements Runnable {
    public final int action;
    public final ConversationScreen chat;
    public final JSONObject payload;

    public ChatActionTask(ConversationScreen chat, JSONObject payload, int action) {
        this.action = action;
        this.chat = chat;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ConversationScreen chat = this.chat;
                // getClass() only forces a NullPointerException if chat is null, before any work
                // is queued.
                chat.getClass();
                // optString gives an empty id when the payload has no id field, and the request is
                // still sent with it.
                String roomId = this.payload.optString("id");
                ApiCallable p = new ApiCallable(chat, roomId, "accept", 1);
                chat.runAsync(p, new ChatEventConsumer(chat, 2));
                return;
            case 1:
                ConversationScreen chat2 = this.chat;
                chat2.getClass();
                String roomId2 = this.payload.optString("id");
                ApiCallable p2 = new ApiCallable(chat2, roomId2, "reject", 1);
                chat2.runAsync(p2, new ChatEventConsumer(chat2, 2));
                return;
            case 2:
                ConversationScreen chat3 = this.chat;
                chat3.getClass();
                String roomId3 = this.payload.optString("id");
                ApiCallable p3 = new ApiCallable(chat3, roomId3, "cancel", 1);
                chat3.runAsync(p3, new ChatEventConsumer(chat3, 2));
                return;
            case 3:
                ConversationScreen chat4 = this.chat;
                chat4.getClass();
                chat4.runAsync(new ChatRequestCallable(chat4, this.payload, 2), new ChatEventConsumer(chat4, 10));
                return;
            case 4:
                this.chat.showMessageMenu(this.payload);
                return;
            case 5:
                ConversationScreen chat5 = this.chat;
                JSONObject payload = this.payload;
                // Skipped while sending or uploading. Otherwise the payload is removed
                // from attachments by object equality, then the list, actions and footer are redrawn
                // in that order.
                if (!chat5.sending && !chat5.uploading) {
                    chat5.attachments.remove(payload);
                    chat5.refreshMessages();
                    chat5.renderQuoteAndFiles();
                    chat5.updateFooter();
                }
                return;
            case 6:
                ConversationScreen chat6 = this.chat;
                // Both dialogs are dismissed before navigating so neither stays open over the new
                // conversation; either may be null when it was never shown.
                Dialog dialog = chat6.actionDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                android.app.Dialog dialog2 = chat6.customerDialog;
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                String conversationId = this.payload.optString("id");
                chat6.activity.openConversation(conversationId);
                return;
            case 7:
                ConversationScreen chat7 = this.chat;
                JSONObject payload2 = this.payload;
                if (!chat7.sending) {
                    // Note mode is left first, so the quote only ever goes with a reply; after that the list is redrawn and focus moves to the
                    // input field.
                    if (chat7.noteMode) {
                        chat7.cancelEditing();
                    }
                    chat7.quote = payload2;
                    chat7.refreshMessages();
                    chat7.renderQuoteAndFiles();
                    chat7.composerField.requestFocus();
                }
                return;
            case 8:
                ConversationScreen chat8 = this.chat;
                JSONObject payload3 = this.payload;
                ((ClipboardManager) chat8.activity.getSystemService("clipboard"))
                        .setPrimaryClip(ClipData.newPlainText("Сообщение", ConversationScreen.optText(payload3, "body", "")));
                // The copied text is the message's body field, or empty when it has none.
                chat8.showNotice("Текст скопирован");
                return;
            case 9:
                // Action 9 and the default share applyMessageChange and differ only in the boolean
                // they pass: false here, true below.
                this.chat.applyMessageChange(this.payload, false);
                return;
            default:
                this.chat.applyMessageChange(this.payload, true);
                return;
        }
    }
}
