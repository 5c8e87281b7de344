/*
 * Handles the save button of a dialog that creates or edits a named member group with notification
 * settings. It collects the checked members, builds a JSON payload and sends it asynchronously. A
 * new object gets a request id that is reused while the body stays unchanged, so repeated creates
 * carry the same id. An edit sends the edited object's version instead. ResultConsumer and
 * ResultConsumer2 take over when the call completes.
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

import app.tasks2.ApiCallTask;
import g.f_2;
import l.v_2;

public final class SaveClickListener implements View.OnClickListener {
    public final ArrayList checkBoxes;
    public final HandoffHandler controller;
    public final f_2 dialog;
    public final v_2 nameField;
    public final CheckBox notifyCheckBox;
    public final JSONObject editedObject;
    public final Spinner scopeSpinner;
    public final String requestKey;
    public final String[] scopeValues;
    public final ArrayList memberIds;

    public SaveClickListener(HandoffHandler controller, f_2 dialog, ArrayList checkboxes, ArrayList memberIds, v_2 nameInput, String[] scopeValues, Spinner scopeSpinner, CheckBox notifyCheckBox, JSONObject editedObject, String requestKey) {
        this.controller = controller;
        this.dialog = dialog;
        this.checkBoxes = checkboxes;
        this.memberIds = memberIds;
        this.nameField = nameInput;
        this.scopeValues = scopeValues;
        this.scopeSpinner = scopeSpinner;
        this.notifyCheckBox = notifyCheckBox;
        this.editedObject = editedObject;
        this.requestKey = requestKey;
    }

    @Override
    public final void onClick(View v) {
        // If drafts are off or the user is no longer the current member, the dialog closes without
        // sending anything.
        if (!controller.draftEnabled || !controller.isCurrentMember()) {
            dialog.dismiss();
            return;
        }
        ArrayList<String> selectedMembers = new ArrayList<>();
        // checkBoxes and memberIds are parallel lists: checkbox i selects member i, so both must
        // have the same order and length.
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (((CheckBox) checkBoxes.get(i)).isChecked()) {
                selectedMembers.add((String) memberIds.get(i));
            }
        }
        // Sorting makes the selection order-independent, so the same choice always serializes to
        // the same body for the request-id comparison below.
        Collections.sort(selectedMembers);
        // scopeValues is indexed by spinner position and must line up with the spinner's entries.
        final JSONObject payload = UiUtils.jsonOf(new Object[]{"name", nameField.getText().toString().trim(), "memberIds", new JSONArray(selectedMembers), "notificationScope", scopeValues[scopeSpinner.getSelectedItemPosition()], "notifyHandoffs", notifyCheckBox.isChecked()});
        String key = requestKey;
        if (editedObject == null) {
            String plainBody = payload.toString();
            String savedBody = controller.prefs.getString(key + ":body", "");
            String requestId = controller.prefs.getString(key + ":requestId", "");
            // Saving the same body twice reuses the stored id. Changing the name, for example,
            // gives a different body and a fresh UUID.
            if (requestId.isEmpty() || !plainBody.equals(savedBody)) {
                requestId = UUID.randomUUID().toString();
            }
            // commit() writes synchronously, so the id is stored before the request is sent.
            controller.prefs.edit().putString(key + ":body", plainBody).putString(key + ":requestId", requestId).commit();
            try {
                // The id is added after the body is stored, so the saved body never contains it
                // and the comparison above stays stable.
                payload.put("requestId", requestId);
            } catch (JSONException e) {
            }
        } else {
            try {
                // optInt yields 0 when the edited object has no version.
                payload.put("version", editedObject.optInt("version"));
            } catch (JSONException e) {
            }
        }
        // Disabling both buttons and cancellation keeps a second save from starting while this one
        // is in flight.
        dialog.d(-1).setEnabled(false);
        dialog.d(-2).setEnabled(false);
        dialog.setCancelable(false);
        final JSONObject room = editedObject;
        final String key0 = key;
        controller.activity.runAsyncWithHandlers(new ApiCallTask(controller, room, payload, 6), new ResultConsumer(controller, room, key0, dialog, 0), new ResultConsumer2(3, controller, dialog));
    }
}
