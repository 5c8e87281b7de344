/*
 * Once the edit or delete dialog is shown, sets the positive button's click handler to a
 * MessageEditClickListener carrying the same controller, dialog, mode, input, message and error
 * view. Because the handler sits on the button itself, a click runs the request logic instead of
 * the dialog's own handling.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import androidx.appcompat.widget.AppCompatEditText;

public final class MessageEditDialogListener implements DialogInterface.OnShowListener {
    public final ChatController owner;
    public final AlertDialog dialog;
    public final boolean deleteMode;
    public final AppCompatEditText input;
    public final JSONObject message;
    public final TextView errorView;

    public MessageEditDialogListener(ChatController owner, AlertDialog dialog, boolean deleteMode, AppCompatEditText input, JSONObject message, TextView errorView) {
        this.owner = owner;
        this.dialog = dialog;
        this.deleteMode = deleteMode;
        this.input = input;
        this.message = message;
        this.errorView = errorView;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        ChatController owner = this.owner;
        AlertDialog dialog = this.dialog;
        // -1 is BUTTON_POSITIVE; the button exists only after show, hence the work happens in
        // onShow.
        View button = dialog.getButton(-1);
        AppCompatEditText input = this.input;
        TextView errorView = this.errorView;
        JSONObject payload = this.message;
        button.setOnClickListener(new MessageEditClickListener(owner, dialog, deleteMode, input, payload, errorView));
    }
}
