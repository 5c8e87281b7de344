/*
 * Handles the JSON reply to a change submitted from a dialog and updates that dialog and its
 * ConversationView to match. If the controller is already released, it only dismisses the dialog.
 * Otherwise it unlocks the dialog, then branches on the reply's "status": "applied" or
 * "processing" count as success, "unknown" locks the buttons, and any other status shows an error.
 * The entry stored under prefKey in the controller's prefs is removed unless the status is
 * "unknown", and the controller reloads on every path except the released one.
 */
package app.chat;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ApplyResultHandler implements Consumer {
    public final ConversationView controller;
    public final AlertDialog dialog;
    public final Button confirmButton;
    public final l.v_2 resetButton;
    public final String prefKey;
    public final TextView errorView;

    public ApplyResultHandler(ConversationView controller, AlertDialog dialog, Button confirmButton, l.v_2 resetButton, String prefKey, TextView errorView) {
        this.controller = controller;
        this.dialog = dialog;
        this.confirmButton = confirmButton;
        this.resetButton = resetButton;
        this.prefKey = prefKey;
        this.errorView = errorView;
    }

    @Override
    public final void accept(Object arg) {
        JSONObject result = (JSONObject) arg;
        ConversationView controller = this.controller;
        AlertDialog dialog = this.dialog;
        Button confirmButton = this.confirmButton;
        l.v_2 resetButton = this.resetButton;
        String prefKey = this.prefKey;
        TextView errorView = this.errorView;
        String status;
        // A released controller gets no view updates, pref changes or reload.
        if (controller.released) {
            dialog.dismiss();
        } else {
            // Both buttons and cancelling are unlocked before the status is read, so every outcome
            // starts from a usable dialog; the "unknown" branch locks the buttons again.
            confirmButton.setEnabled(true);
            resetButton.setEnabled(true);
            dialog.setCancelable(true);
            status = result.optString("status");
            if ("applied".equals(status) || "processing".equals(status)) {
                controller.prefs.edit().remove(prefKey).apply();
                dialog.dismiss();
                controller.reload();
            } else {
                // The server's "error" text is shown when present, otherwise a fixed message. The
                // dialog stays open on this path so the message can be read.
                errorView.setText(ConversationView.optStringOr(result, "error", "Изменение пока не подтверждено. Обновите переписку перед новой попыткой."));
                // For "unknown" the entry under prefKey is kept and both buttons stay disabled, so
                // no second attempt can start from this dialog.
                if ("unknown".equals(status)) {
                    confirmButton.setEnabled(false);
                    resetButton.setEnabled(false);
                } else {
                    controller.prefs.edit().remove(prefKey).apply();
                }
                controller.reload();
            }
        }
    }
}
