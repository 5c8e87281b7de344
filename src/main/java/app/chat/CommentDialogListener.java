/*
 * Once the handoff-note dialog is shown, sets the positive button's click handler to a
 * CommentSubmitListener that carries the same screen, dialog, input, message, version and error
 * view.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import androidx.appcompat.widget.AppCompatEditText;

public final class CommentDialogListener implements DialogInterface.OnShowListener {
    public final ConversationScreen owner;
    public final AlertDialog dialog;
    public final AppCompatEditText input;
    public final JSONObject message;
    public final long version;
    public final TextView errorView;

    public CommentDialogListener(ConversationScreen owner, AlertDialog dialog, AppCompatEditText input, JSONObject message, long version, TextView errorView) {
        this.owner = owner;
        this.dialog = dialog;
        this.input = input;
        this.message = message;
        this.version = version;
        this.errorView = errorView;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // -1 is DialogInterface.BUTTON_POSITIVE; getButton returns null before the dialog is
        // shown, which is why this runs in onShow.
        View button = dialog.getButton(-1);
        JSONObject payload = this.message;
        button.setOnClickListener(new CommentSubmitListener(owner, dialog, input, payload, version, errorView));
    }
}
