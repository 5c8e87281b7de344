/*
 * Installs the positive button's click handler once the dialog is shown, because
 * AlertDialog.getButton returns the button only after the dialog has been created. Kind 0 installs
 * a DialogActionListener of kind 1, and any other kind installs one of kind 0. Both receive the
 * same dialog, screen and listener.
 */
package app.chat;

import androidx.appcompat.widget.AppCompatEditText;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final ConversationScreen chat;
    public final AlertDialog dialog;
    public final AppCompatEditText listener;

    public DialogShowListener(int kind, AlertDialog dialog, ConversationScreen chat, AppCompatEditText listener) {
        this.kind = kind;
        this.chat = chat;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogActionListener(1, dialog, chat, this.listener));
                return;
            default:
                dialog.getButton(-1).setOnClickListener(new DialogActionListener(0, dialog, chat, this.listener));
                return;
        }
    }
}
