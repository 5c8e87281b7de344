/*
 * Lets a single listener class serve both action buttons of a ConversationScreen.
 */
package app.chat;

import android.view.View;

/** Dispatches a click to one of two owner actions, chosen by the action index. */
public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final ConversationScreen owner;

    public ActionClickListener(ConversationScreen owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override public final void onClick(View ignored) {
        // Any index other than 0, negative or larger, goes to the secondary action.
        if (action == 0) owner.onPrimaryActionClick(); else owner.onSecondaryActionClick();
    }
}
