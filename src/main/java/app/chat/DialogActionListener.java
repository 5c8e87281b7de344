/*
 * Validates a dialog's text input when its button is clicked. Kind 0 treats the input as a close
 * reason and any other kind as comma-separated tags. Invalid input sets an error on the field and
 * leaves the dialog open; valid input dismisses the dialog and sends the action.
 */
package app.chat;

import androidx.appcompat.widget.AppCompatEditText;
import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;

public final class DialogActionListener implements View.OnClickListener {
    public final int kind;
    public final ConversationScreen owner;
    public final AppCompatEditText input;
    public final AlertDialog dialog;

    public DialogActionListener(int kind, AlertDialog dialog, ConversationScreen owner, AppCompatEditText input) {
        this.kind = kind;
        this.owner = owner;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                String reason = input.getText().toString().trim();
                // Length is measured after trimming, so "  a  " counts as 1 and is rejected.
                if (reason.length() < 2 || reason.length() > 200) {
                    input.setError("Укажите причину: от 2 до 200 символов");
                    return;
                }
                dialog.dismiss();
                owner.sendAction("close", ConversationScreen.param("reason", reason));
                return;
            }
            default: {
                JSONArray tags = new JSONArray();
                ArrayList tagNames = new ArrayList();
                for (String raw : input.getText().toString().split(",")) {
                    String tag = raw.trim();
                    // Empty pieces and exact, case-sensitive duplicates are skipped, and the limit
                    // counts only unique tags: "vip, vip, , urgent" sends ["vip","urgent"].
                    if (tag.isEmpty() || tagNames.contains(tag)) continue;
                    // One overlong tag rejects the whole input, even if earlier tags were valid.
                    if (tag.length() > 30) {
                        input.setError("Метка — не более 30 символов");
                        return;
                    }
                    tags.put(tag);
                    tagNames.add(tag);
                }
                if (tags.length() > 10) {
                    input.setError("Не более 10 меток");
                    return;
                }
                dialog.dismiss();
                owner.sendAction("tags", ConversationScreen.param("tags", tags));
                return;
            }
        }
    }
}
