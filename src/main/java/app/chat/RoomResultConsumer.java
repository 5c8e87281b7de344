/*
 * Success callback whose fields are typed Object because each mode casts them differently. Mode 0
 * finishes a room save: for a new room it removes the stored body and request id, then dismisses
 * the dialog and opens the room id from the response. Other modes take a MainActivity and three
 * text fields, empty the fields, clear the native push registration and show the loading screen.
 */
package app.chat;

import android.view.KeyEvent;

import java.util.function.Consumer;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

public final class RoomResultConsumer implements Consumer {
    public final Object room;
    public final Object existingRoom;
    public final Object roomKey;
    public final KeyEvent.Callback dialog;
    public final int mode;

    public RoomResultConsumer(Object room, Object existingRoom, Object roomKey, KeyEvent.Callback dialog, int mode) {
        this.mode = mode;
        this.room = room;
        this.existingRoom = existingRoom;
        this.roomKey = roomKey;
        this.dialog = dialog;
    }

    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0:
                JSONObject response = (JSONObject) value;
                ChatRoom chatRoom = (ChatRoom) room;
                JSONObject existing = (JSONObject) existingRoom;
                String key = (String) roomKey;
                AlertDialog roomDialog = (AlertDialog) dialog;
                // The keys are dropped only after success, so a failed create keeps its request id
                // for the next retry; edits never stored them.
                if (existing == null) {
                    chatRoom.prefs.edit().remove(key + ":body").remove(key + ":requestId").apply();
                }
                roomDialog.dismiss();
                String roomId = response.optString("id");
                chatRoom.activity.openRoom(roomId);
                break;
            default:
                MainActivity mainActivity = (MainActivity) room;
                ((AppCompatEditText) existingRoom).setText("");
                ((AppCompatEditText) roomKey).setText("");
                ((AppCompatEditText) dialog).setText("");
                NativePushRegistrar.clearRegistration(mainActivity);
                mainActivity.showLoadingScreen();
                break;
        }
    }
}
