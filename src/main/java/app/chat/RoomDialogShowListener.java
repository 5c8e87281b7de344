/*
 * Keeps the room dialog's views and data. When the dialog appears, it sets a SaveClickListener
 * built from all of them on the positive button.
 */
package app.chat;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

import g.f_2;
import l.v_2;

// Binds the dialog's positive button to the save handler once the dialog is shown.
public final class RoomDialogShowListener implements DialogInterface.OnShowListener {
  public final ChatRoomView chat;
  public final f_2 dialog;
  public final ArrayList roomItems, roomIds;
  public final v_2 memberList;
  public final String[] options;
  public final Spinner roleSpinner;
  public final CheckBox notifyCheckBox;
  public final JSONObject settings;
  public final String sourceText;
  public RoomDialogShowListener(ChatRoomView chat, f_2 dialog, ArrayList roomItems, ArrayList roomIds,
      v_2 memberList, String[] options, Spinner roleSpinner, CheckBox notifyCheckBox,
      JSONObject settings, String sourceText) {
    this.chat = chat; this.dialog = dialog; this.roomItems = roomItems; this.roomIds = roomIds;
    this.memberList = memberList; this.options = options; this.roleSpinner = roleSpinner;
    this.notifyCheckBox = notifyCheckBox; this.settings = settings; this.sourceText = sourceText;
  }
  @Override public void onShow(DialogInterface shown) {
    ChatRoomView chat = this.chat;
    f_2 dialog = this.dialog;
    // The button comes from dialog.d. Every value held here goes on unchanged, so the save handler
    // reads the same spinner, checkbox, settings, lists and source text that were given to this
    // listener.
    dialog.d(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveClickListener(chat, dialog, roomItems, roomIds, memberList, options, roleSpinner, notifyCheckBox, settings, sourceText));
  }
}
