/*
 * Sends a handoff note when the dialog's positive button is clicked. It checks the trimmed text
 * and builds a payload from the conversation, message id and version. It tags the payload with a
 * request id derived from an attempt key, locks the controls and the screen's busy flag, then runs
 * a ChatRequestCallable. ResultHandler kind 0 handles success and ActionCallback kind 0 handles
 * failure, and both clear the busy flag.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import androidx.appcompat.widget.AppCompatEditText;

public final class CommentSubmitListener implements View.OnClickListener {
    public final ConversationScreen owner;
    public final AlertDialog dialog;
    public final AppCompatEditText input;
    public final JSONObject message;
    public final long version;
    public final TextView errorView;

    public CommentSubmitListener(ConversationScreen owner, AlertDialog dialog, AppCompatEditText input, JSONObject message, long version, TextView errorView) {
        this.owner = owner;
        this.dialog = dialog;
        this.input = input;
        this.message = message;
        this.version = version;
        this.errorView = errorView;
    }

    @Override
    public final void onClick(View v) {
        Button button = dialog.getButton(-1);
        // Ignores clicks while a request is running, whether from this dialog (button disabled) or
        // from elsewhere on the screen (busy).
        if (button.isEnabled() && !owner.busy) {
            String body = input.getText().toString().trim();
            // Over 2000 characters after trimming, the error shows on the field and nothing is
            // sent; an empty note passes.
            if (body.length() > 2000) {
                input.setError("Комментарий — не более 2000 символов");
                return;
            }
            JSONObject payload = ConversationScreen.jsonOf("conversationId", owner.conversationId, "roomId", this.message.optString("id"), "version", Long.valueOf(this.version), "note", body);
            // ResultHandler kind 0 removes this attempt key from the screen's preferences once the
            // note succeeds.
            String attemptKey = owner.attemptKey("handoff", payload);
            ConversationScreen.putQuietly(payload, "requestId", owner.uuidFor(attemptKey));
            button.setEnabled(false);
            input.setEnabled(false);
            owner.busy = true;
            ChatRequestCallable request = new ChatRequestCallable(owner, payload, 3);
            ResultHandler resultHandler = new ResultHandler(0, owner, dialog, attemptKey);
            ActionCallback actionCallback = new ActionCallback(owner, button, input, dialog, this.errorView, 0);
            owner.activity.runAsyncWithHandlers(request, resultHandler, actionCallback);
        }
    }
}
