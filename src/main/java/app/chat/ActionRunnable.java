/*
 * Runs one conversation action, chosen by the kind fixed at construction, against the
 * ConversationView and JSON message captured with it. Kinds 0 to 3 start server calls through
 * runAsync with a ChatCallback. Kinds 4 to 9 work on the screen, the clipboard or edit dialogs.
 * Any other kind closes open dialogs and opens the conversation named by the message id.
 */
package app.chat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;

import org.json.JSONObject;

import app.tasks2.ApiCallTask;

public final class ActionRunnable implements Runnable {
    /**
     * Values 0 to 9 each have a case, and every other value falls to the default branch, which
     * navigates.
     */
    public final int kind;
    public final ConversationView target;
    public final JSONObject message;

    public ActionRunnable(ConversationView conversationView, JSONObject jSONObject, int i) {
        this.kind = i;
        this.target = conversationView;
        this.message = jSONObject;
    }

    @Override
    public final void run() {
        ConversationView conversationView = this.target;
        JSONObject jSONObject = this.message;
        switch (this.kind) {
            case 0:
                // optString gives an empty string when the message has no id, and the request is
                // still sent.
                String optString = jSONObject.optString("id");
                conversationView.runAsync(new ApiCallTask(conversationView, optString, "accept", 1), new ChatCallback(conversationView, 2));
                break;
            case 1:
                String optString2 = jSONObject.optString("id");
                conversationView.runAsync(new ApiCallTask(conversationView, optString2, "reject", 1), new ChatCallback(conversationView, 2));
                break;
            case 2:
                String optString3 = jSONObject.optString("id");
                conversationView.runAsync(new ApiCallTask(conversationView, optString3, "cancel", 1), new ChatCallback(conversationView, 2));
                break;
            case 3:
                // Unlike kinds 0 to 2, the whole message object is passed on, and the result goes
                // to ChatCallback kind 10 instead of kind 2.
                conversationView.runAsync(new ChatRequestCallable(conversationView, jSONObject, 2), new ChatCallback(conversationView, 10));
                break;
            case 4:
                conversationView.showMessageMenu(jSONObject);
                break;
            case 5:
                // The attachment is kept while a send or upload is running. Otherwise it is
                // removed, the state is saved, and then the quote/file strip and input state are
                // redrawn, in that order.
                if (!conversationView.sending && !conversationView.uploading) {
                    conversationView.pendingFiles.remove(jSONObject);
                    conversationView.saveState();
                    conversationView.renderQuoteAndFiles();
                    conversationView.updateInputState();
                    break;
                }
                break;
            case 6:
                if (!conversationView.sending) {
                    // When note mode is on, toggleNote runs first. Then the message becomes the
                    // quote, the state is saved, the quote is shown and the input gets focus.
                    if (conversationView.noteMode) {
                        conversationView.toggleNote();
                    }
                    conversationView.quote = jSONObject;
                    conversationView.saveState();
                    conversationView.renderQuoteAndFiles();
                    conversationView.input.requestFocus();
                    break;
                }
                break;
            case 7:
                ((ClipboardManager) conversationView.activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("Сообщение", ConversationView.optStringOr(jSONObject, "body", "")));
                conversationView.toast("Текст скопирован");
                break;
            case 8:
                // Kinds 8 and 9 open the same edit dialog and differ only in the boolean flag.
                conversationView.showEditDialog(jSONObject, false);
                break;
            case 9:
                conversationView.showEditDialog(jSONObject, true);
                break;
            default:
                // Both dialogs are dismissed if present before navigating, so neither stays open
                // over the next conversation.
                Dialog dialog = conversationView.pendingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                Dialog dialog2 = conversationView.customerDialog;
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                String optString4 = jSONObject.optString("id");
                ru.calvinor.app.MainActivity mainActivity = conversationView.activity;
                mainActivity.showConversation(optString4);
                break;
        }
    }
}
