package app.chat;

import android.view.View;

/** Dispatches a click to the conversation view according to its kind. */
public final class ButtonClickListener implements View.OnClickListener {

    public final int kind;
    public final ConversationView owner;

    public ButtonClickListener(ConversationView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 shows the customer card; every other value, not just 1, reloads messages.
        switch (kind) {
            case 0 -> owner.showCustomerCard();
            default -> owner.loadMessages();
        }
    }
}
