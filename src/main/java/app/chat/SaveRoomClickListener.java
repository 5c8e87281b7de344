/*
 * Handles the save click of a room create-or-edit dialog. It reads the name, the checked members,
 * the notification scope and the notify flag into a JSON body. A new room gets a request id that
 * is reused across retries through the room's preferences; an edit gets the room's version
 * instead. The dialog is then locked and the request runs, with RoomResultConsumer mode 0 on
 * success and a ResponseConsumer on error.
 */
package app.chat;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import app.net.ApiCallable;

public final class SaveRoomClickListener implements View.OnClickListener {
    public final ChatRoom room;
    public final AlertDialog dialog;
    public final ArrayList memberCheckBoxes;
    public final ArrayList memberIds;
    public final AppCompatEditText nameField;
    public final String[] scopeValues;
    public final Spinner scopeSpinner;
    public final CheckBox notifyCheckBox;
    public final JSONObject existingRoom;
    public final String roomKey;

    public SaveRoomClickListener(final ChatRoom room, final AlertDialog dialog, final ArrayList memberCheckBoxes, final ArrayList memberIds, final AppCompatEditText nameField, final String[] scopeValues, final Spinner scopeSpinner, final CheckBox notifyCheckBox, final JSONObject existingRoom, final String roomKey) {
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

    @Override
    public final void onClick(final View view) {
        // Only an active room whose captured user is still the signed-in account may save;
        // otherwise the click just closes the dialog.
        if (this.room.active && this.room.isDraftOwner()) {
            final ArrayList<String> selectedMemberIds = new ArrayList<String>();
            // memberCheckBoxes and memberIds are parallel lists, so index n of one matches index n
            // of the other.
            for (int n = 0; n < this.memberCheckBoxes.size(); ++n) {
                if (((CheckBox) this.memberCheckBoxes.get(n)).isChecked()) {
                    selectedMemberIds.add((String) this.memberIds.get(n));
                }
            }
            // Sorting makes the body text independent of checkbox order, so the same selection
            // always serializes the same way and the stored-body comparison below can match.
            Collections.sort(selectedMemberIds);
            final JSONObject body = UiUtils.jsonOf("name", this.nameField.getText().toString().trim(), "memberIds", new JSONArray(selectedMemberIds), "notificationScope", this.scopeValues[this.scopeSpinner.getSelectedItemPosition()], "notifyHandoffs", this.notifyCheckBox.isChecked());
            final JSONObject existingRoom = this.existingRoom;
            if (existingRoom == null) {
                final String bodyText = body.toString();
                final String requestIdKey = this.roomKey + ":requestId";
                // Keep the stored request id unless the body changed
                String requestId = this.room.prefs.getString(requestIdKey, "");
                // Example: a save fails after storing body B with id X. Tapping again with
                // identical fields finds B and resends X, while editing the name first produces a
                // new UUID.
                if (requestId.isEmpty() || !bodyText.equals(this.room.prefs.getString(this.roomKey + ":body", ""))) {
                    requestId = UUID.randomUUID().toString();
                }
                // commit writes synchronously, so the id is stored before the request goes out.
                this.room.prefs.edit().putString(this.roomKey + ":body", bodyText).putString(this.roomKey + ":requestId", requestId).commit();
                try {
                    body.put("requestId", requestId);
                }
                catch (JSONException ex) {}
            }
            else {
                try {
                    // An edit carries the room's version instead of a request id; optInt gives 0
                    // when the field is absent.
                    body.put("version", existingRoom.optInt("version"));
                }
                catch (JSONException ex2) {}
            }
            // Buttons -1 and -2 are the positive and negative dialog buttons. Disabling them and
            // blocking cancellation keeps a second save from starting while this one runs.
            this.dialog.getButton(-1).setEnabled(false);
            this.dialog.getButton(-2).setEnabled(false);
            this.dialog.setCancelable(false);
            this.room.activity.runAsyncWithErrorHandler(new ApiCallable(this.room, this.existingRoom, body, 6), new RoomResultConsumer(this.room, this.existingRoom, this.roomKey, this.dialog, 0), new ResponseConsumer(3, this.room, this.dialog));
            return;
        }
        this.dialog.dismiss();
    }
}
