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
        ConversationsController conversationsController = this.controller;
        conversationsController.queue = this.statusValues[this.statusSpinner.getSelectedItemPosition()];
        // Only two read filters exist here: a checked box gives "unread" and an unchecked one
        // gives "all".
        conversationsController.readFilter = this.unreadCheck.isChecked() ? "unread" : "all";
        conversationsController.group = (String)this.groupIds.get(this.groupSpinner.getSelectedItemPosition());
        // Bumping requestSeq makes any in-flight result stale. Clearing loading lets
        // loadConversations start even if a request is still running, and the page size goes back
        // to 50.
        conversationsController.requestSeq = ++conversationsController.requestSeq;
        conversationsController.loading = false;
        conversationsController.pageSize = 50;
        conversationsController.loadConversations(false);
    }

    public FilterApplyListener(ConversationsController conversationsController, String[] strings, Spinner spinner, CheckBox checkBox, ArrayList groupIds, Spinner spinner2) {
        this.controller = conversationsController;
        this.statusValues = strings;
        this.statusSpinner = spinner;
        this.unreadCheck = checkBox;
        this.groupIds = groupIds;
        this.groupSpinner = spinner2;
    }
}
