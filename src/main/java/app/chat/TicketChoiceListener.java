package app.chat;

import android.content.DialogInterface;

/**
 * The conversation menu's choice dialogs: kind 0 confirms marking the conversation as spam, kind 1
 * sets the priority picked from "Обычный", "Высокий", "Срочный" (in that order).
 */
public final class TicketChoiceListener implements DialogInterface.OnClickListener {
    public static final String[] PRIORITIES = {"normal", "high", "urgent"};
    public final ConversationScreen screen;
    public final int kind;

    public TicketChoiceListener(ConversationScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                screen.sendAction("spam", null);
                return;
            default:
                screen.sendAction("priority", ConversationScreen.jsonOf("priority", PRIORITIES[which]));
                return;
        }
    }
}
