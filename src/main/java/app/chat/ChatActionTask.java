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
import android.content.Context;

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
                // optString gives an empty id when the payload has no id field, and the request is
                // still sent with it.
                chat.runAsync(new ApiCallable(chat, payload.optString("id"), "accept", 1), new ChatEventConsumer(chat, 2));
                return;
            case 1:
                chat.runAsync(new ApiCallable(chat, payload.optString("id"), "reject", 1), new ChatEventConsumer(chat, 2));
                return;
            case 2:
                chat.runAsync(new ApiCallable(chat, payload.optString("id"), "cancel", 1), new ChatEventConsumer(chat, 2));
                return;
            case 3:
                chat.runAsync(new ChatRequestCallable(chat, this.payload, 2), new ChatEventConsumer(chat, 10));
                return;
            case 4:
                this.chat.showMessageMenu(this.payload);
                return;
            case 5:
                // Skipped while sending or uploading. Otherwise the payload is removed
                // from attachments by object equality, then the list, actions and footer are redrawn
                // in that order.
                if (!chat.sending && !chat.uploading) {
                    chat.attachments.remove(payload);
                    chat.refreshMessages();
                    chat.renderQuoteAndFiles();
                    chat.updateFooter();
                }
                return;
            case 6:
                // Both dialogs are dismissed before navigating so neither stays open over the new
                // conversation; either may be null when it was never shown.
                Dialog dialog = chat.actionDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                android.app.Dialog dialog2 = chat.customerDialog;
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                String conversationId = this.payload.optString("id");
                chat.activity.openConversation(conversationId);
                return;
            case 7:
                if (!chat.sending) {
                    // Note mode is left first, so the quote only ever goes with a reply; after that the list is redrawn and focus moves to the
                    // input field.
                    if (chat.noteMode) {
                        chat.cancelEditing();
                    }
                    chat.quote = payload;
                    chat.refreshMessages();
                    chat.renderQuoteAndFiles();
                    chat.composerField.requestFocus();
                }
                return;
            case 8:
                ((ClipboardManager) chat.activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Сообщение", ConversationScreen.optText(payload, "body", "")));
                // The copied text is the message's body field, or empty when it has none.
                chat.showNotice("Текст скопирован");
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
