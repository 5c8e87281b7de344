/*
 * Writes the dialog's choices into ConversationsController and starts a fresh first-page load.
 * Spinner positions are mapped through statusValues and groupIds, which must be in the same order
 * as the labels the spinners show.
 */
package app.chat;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

public final class FilterApplyListener implements DialogInterface.OnClickListener {
    public final CheckBox unreadCheck;
    public final Spinner groupSpinner;
    public final Spinner statusSpinner;
    public final ArrayList groupIds;
    public final String[] statusValues;
    public final ConversationsController controller;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        controller.queue = this.statusValues[this.statusSpinner.getSelectedItemPosition()];
        // Only two read filters exist here: a checked box gives "unread" and an unchecked one
        // gives "all".
        controller.readFilter = this.unreadCheck.isChecked() ? "unread" : "all";
        controller.group = (String)this.groupIds.get(this.groupSpinner.getSelectedItemPosition());
        // Bumping requestSeq makes any in-flight result stale. Clearing loading lets
        // loadConversations start even if a request is still running, and the page size goes back
        // to 50.
        controller.requestSeq++;
        controller.loading = false;
        controller.pageSize = 50;
        controller.loadConversations(false);
    }

    public FilterApplyListener(ConversationsController controller, String[] statusValues, Spinner statusSpinner, CheckBox unreadCheck, ArrayList groupIds, Spinner groupSpinner) {
        this.controller = controller;
        this.statusValues = statusValues;
        this.statusSpinner = statusSpinner;
        this.unreadCheck = unreadCheck;
        this.groupIds = groupIds;
        this.groupSpinner = groupSpinner;
    }
}
