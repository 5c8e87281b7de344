/*
 * Each time the dialog is shown, puts a new SaveRoomClickListener on one of its buttons. That
 * listener receives all the state captured here: the dialog, the spinner and checkbox, the
 * parallel group lists, the status values, the room JSON and the room id. This class only carries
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
    public final Spinner statusSpinner;
    public final JSONObject json;
    public final ChatRoom chat;
    public final ArrayList groupIds;
    public final String roomId;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final AppCompatEditText anchor;
    public final CheckBox unreadCheck;
    public final ArrayList groupNames;
    public final String[] statusValues;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // replaces the positive button's handler so the dialog is not closed automatically
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveRoomClickListener(this.chat, this.dialog, this.groupIds, this.groupNames, this.anchor, this.statusValues, this.statusSpinner, this.unreadCheck, this.json, this.roomId));
    }

    /**
     * Every argument is stored by reference and not copied, so later changes the caller makes to
     * the lists or arrays reach the click listener.
     */
    public FilterDialogShowListener(ChatRoom chat, androidx.appcompat.app.AlertDialog dialog, ArrayList groupIds, ArrayList groupNames, AppCompatEditText anchor, String[] statusValues, Spinner statusSpinner, CheckBox unreadCheck, JSONObject json, String roomId) {
        this.chat = chat;
        this.dialog = dialog;
        this.groupIds = groupIds;
        this.groupNames = groupNames;
        this.anchor = anchor;
        this.statusValues = statusValues;
        this.statusSpinner = statusSpinner;
        this.unreadCheck = unreadCheck;
        this.json = json;
        this.roomId = roomId;
    }
}
