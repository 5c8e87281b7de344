/*
 * Sends an edit or delete of one message when the dialog's positive button is clicked. It posts
 * the message's version and the new body to the conversation path plus /messages/<encoded id>/edit
 * or /delete. It locks the button, the input and dialog cancelling, then runs an ApiCallTask.
 * ApplyResultHandler handles success; ActionCallback kind 1 handles failure and undoes the lock.
 */
package app.chat;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import app.tasks2.ApiCallTask;
import androidx.appcompat.widget.AppCompatEditText;

public final class MessageEditClickListener implements View.OnClickListener {
    public final ChatController owner;
    public final AlertDialog dialog;
    public final boolean deleteMode;
    public final AppCompatEditText input;
    public final JSONObject message;
    public final TextView errorView;

    public MessageEditClickListener(ChatController owner, AlertDialog dialog, boolean deleteMode, AppCompatEditText input, JSONObject message, TextView errorView) {
        this.owner = owner;
        this.dialog = dialog;
        this.deleteMode = deleteMode;
        this.input = input;
        this.message = message;
        this.errorView = errorView;
    }

    @Override
    public final void onClick(View v) {
        ChatController owner = this.owner;
        AlertDialog dialog = this.dialog;
        Button button = dialog.getButton(-1);
        // A disabled button means a request from this dialog is still running, so repeat clicks do
        // nothing.
        if (!button.isEnabled()) {
            return;
        }
        AppCompatEditText input = this.input;
        // Delete mode always sends an empty body, whatever the field holds.
        String body = deleteMode ? "" : input.getText().toString().trim();
        // version falls back to 1 when the message has none.
        JSONObject payload = ChatController.jsonOf("version", this.message.optInt("version", 1), "body", body);
        // For id "a b" in edit mode the path ends in /messages/a%20b/edit; Uri.encode also turns a
        // slash in the id into %2F so it cannot add path segments.
        String path = owner.conversationPath() + "/messages/" + Uri.encode(this.message.optString("id")) + (deleteMode ? "/delete" : "/edit");
        // The key covers both path and payload, so an edit and a delete of the same message get
        // different keys.
        String attemptKey = owner.attemptKey(path, payload);
        ChatController.putQuietly(payload, "requestId", owner.uuidFor(attemptKey));
        button.setEnabled(false);
        input.setEnabled(false);
        dialog.setCancelable(false);
        ApiCallTask request = new ApiCallTask(owner, path, payload, 3);
        ApplyResultHandler applyHandler = new ApplyResultHandler(owner, dialog, button, input, attemptKey, this.errorView);
        ActionCallback actionCallback = new ActionCallback(owner, button, input, dialog, this.errorView, 1);
        owner.activity.runAsyncWithHandlers(request, applyHandler, actionCallback);
    }
}
