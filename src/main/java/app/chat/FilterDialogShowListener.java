/*
 * Each time the dialog is shown, puts a new SaveRoomClickListener on one of its buttons. That
 * listener receives all the state captured here: the dialog, the member check boxes and ids,
 * the name field, the scope values and spinner, the notify check box, the room JSON and the
 * draft key. This class only carries
 * those values through and never reads them itself.
 */
package app.chat;

import androidx.appcompat.widget.AppCompatEditText;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FilterDialogShowListener implements DialogInterface.OnShowListener {
    public final Spinner scopeSpinner;
    public final JSONObject existingRoom;
    public final ChatRoom room;
    public final ArrayList memberCheckBoxes;
    public final String roomKey;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final AppCompatEditText nameField;
    public final CheckBox notifyCheckBox;
    public final ArrayList memberIds;
    public final String[] scopeValues;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // replaces the positive button's handler so the dialog is not closed automatically
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveRoomClickListener(this.room, this.dialog, this.memberCheckBoxes, this.memberIds, this.nameField, this.scopeValues, this.scopeSpinner, this.notifyCheckBox, this.existingRoom, this.roomKey));
    }

    /**
     * Every argument is stored by reference and not copied, so later changes the caller makes to
     * the lists or arrays reach the click listener.
     */
    public FilterDialogShowListener(ChatRoom room, androidx.appcompat.app.AlertDialog dialog, ArrayList memberCheckBoxes, ArrayList memberIds, AppCompatEditText nameField, String[] scopeValues, Spinner scopeSpinner, CheckBox notifyCheckBox, JSONObject existingRoom, String roomKey) {
        this.room = room;
        this.dialog = dialog;
        this.memberCheckBoxes = memberCheckBoxes;
        this.memberIds = memberIds;
        this.nameField = nameField;
        this.scopeValues = scopeValues;
        this.scopeSpinner = scopeSpinner;
        this.notifyCheckBox = notifyCheckBox;
        this.existingRoom = existingRoom;
        this.roomKey = roomKey;
    }
}
