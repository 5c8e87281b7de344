/*
 * Runnable for three conversation actions chosen by mode. Modes 0 and 1 call performAction with
 * "resume" when key is "waiting_customer", and otherwise with "wait" or "reopen". The default mode
 * uses key as a preference name, stores true under it, clears pendingHint and refreshes the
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
                ConversationScreen waitScreen = chat;
                waitScreen.performAction("waiting_customer".equals(key) ? "resume" : "wait", null);
                break;
            case 1:
                ConversationScreen reopenScreen = chat;
                reopenScreen.performAction("waiting_customer".equals(key) ? "resume" : "reopen", null);
                break;
            default:
                ConversationScreen hintScreen = chat;
                hintScreen.prefs.edit().putBoolean(key, true).apply();
                hintScreen.lastState = "";
                hintScreen.renderHandoff();
                break;
        }
    }
}
