/*
 * Runnable for three conversation actions chosen by mode. Modes 0 and 1 call performAction with
 * "resume" when key is "waiting_customer", and otherwise with "wait" or "reopen". The default mode
 * uses key as a preference name, stores true under it, clears lastState and redraws the handoff
 * screen.
 */
package app.chat;

public final class ChatActionRunnable implements Runnable {
    public final int mode;
    public final String key;
    public final ConversationScreen chat;

    public ChatActionRunnable(ConversationScreen chat, String key, int mode) {
        this.mode = mode;
        this.chat = chat;
        this.key = key;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                chat.performAction("waiting_customer".equals(key) ? "resume" : "wait", null);
                break;
            case 1:
                chat.performAction("waiting_customer".equals(key) ? "resume" : "reopen", null);
                break;
            default:
                chat.prefs.edit().putBoolean(key, true).apply();
                chat.lastState = "";
                chat.renderHandoff();
                break;
        }
    }
}
