/*
 * Performs a status action for a conversation view, picked by the action code.
 */
package app.chat;

public final class StatusRunnable implements Runnable {
    public final int action;
    public final ConversationView chat;
    public final String status;

    public StatusRunnable(ConversationView chat, String status, int action) {
        this.action = action;
        this.chat = chat;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // While waiting on the customer this sends "resume", otherwise "wait".
                chat.sendAction("waiting_customer".equals(status) ? "resume" : "wait", null);
                return;
            case 1:
                // The same pattern, but the alternative action is "reopen".
                chat.sendAction("waiting_customer".equals(status) ? "resume" : "reopen", null);
                return;
            default:
                // Other codes use status as a preference key set to true, then reset lastState to
                // empty and re-render the handoff view.
                chat.prefs.edit().putBoolean(status, true).apply();
                chat.lastState = "";
                chat.renderHandoff();
                return;
        }
    }
}
