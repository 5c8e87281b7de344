/*
 * Handles the confirm click of a moderation dialog. Mode 0 reads comma-separated tags from the
 * input, and any other mode reads a close reason. Invalid input sets an error on the input and
 * returns with the dialog still open. Valid input dismisses the dialog first and then calls the
 * owner's sendAction with "tags" or "close".
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;

public final class ModerationDialogClickListener implements android.view.View.OnClickListener {
	/**
	 * 0 selects tag handling; every other value falls to the reason branch.
	 */
	public final int mode;
	public final ChatController owner;
	public final l.v_2 input;
	public final AlertDialog dialog;

	public ModerationDialogClickListener(int aMode, AlertDialog aDialog, ChatController aOwner, l.v_2 aInput) {
		mode = aMode;
		owner = aOwner;
		input = aInput;
		dialog = aDialog;
	}

	@Override
	public final void onClick(View view) {
		switch (mode) {
			case 0: {
				ChatController c = owner;
				JSONArray tagArray = new JSONArray();
				// Drops repeats and empty parts, so "a, ,a,b," sends ["a","b"]; input with no tags
				// sends an empty array.
				ArrayList seenTags = new ArrayList();
				l.v_2 tagInput = input;
				String[] parts = tagInput.getText().toString().split(",");
				for (String part : parts) {
					String trimmed = part.trim();
					if (trimmed.isEmpty() || seenTags.contains(trimmed)) continue;
					// Checked per tag before it is added, so the first tag over 30 characters
					// aborts the whole submit and nothing is sent.
					if (trimmed.length() > 30) {
						tagInput.setError("Метка — не более 30 символов");
						return;
					}
					tagArray.put(trimmed);
					seenTags.add(trimmed);
				}
				// Counted after duplicates are removed, so 12 entries with 3 repeats (9 distinct)
				// still pass.
				if (tagArray.length() > 10) {
					tagInput.setError("Не более 10 меток");
					return;
				}
				dialog.dismiss();
				c.sendAction("tags", ChatController.jsonOf("tags", tagArray));
				break;
			}
			default: {
				ChatController c = owner;
				l.v_2 reasonInput = input;
				String reason = reasonInput.getText().toString().trim();
				// Length is measured after trimming, so "  a  " counts as 1 character and is
				// rejected.
				if (reason.length() < 2 || reason.length() > 200) {
					reasonInput.setError("Укажите причину: от 2 до 200 символов");
					return;
				}
				dialog.dismiss();
				c.sendAction("close", ChatController.jsonOf("reason", reason));
				break;
			}
		}
	}
}
