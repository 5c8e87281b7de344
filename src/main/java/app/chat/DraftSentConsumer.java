/*
 * Runs after a message or note is sent. It forgets the stored draft and, if the screen is still
 * alive, clears the input, attachments and reply target and refreshes the view.
 */
package app.chat;

import android.content.SharedPreferences;

import java.util.function.Consumer;

public final class DraftSentConsumer implements Consumer {

    public final ConversationScreen chat;
    public final String draftKey;
    public final boolean isNote;
    public final String expectedText;

    public DraftSentConsumer(ConversationScreen chat, String draftKey, boolean isNote, String expectedText) {
        this.chat = chat;
        this.draftKey = draftKey;
        this.isNote = isNote;
        this.expectedText = expectedText;
    }

    @Override
    public final void accept(Object o) {
        // Reset before the destroyed check so the flag is cleared even when the screen is gone.
        chat.sending = false;
        SharedPreferences prefs = chat.prefs;
        prefs.edit().remove(this.draftKey).apply();
        // The key joins thread id and mode, e.g. thread 42 in reply mode gives "42reply-text".
        String textKey = new StringBuilder().append(chat.draftKey)
                .append(isNote ? "note-text" : "reply-text").toString();
        String savedText = prefs.getString(textKey, "");
        // Clear the saved draft only if it is still the text that was sent.
        if (expectedText.equals(savedText)) {
            prefs.edit().putString(textKey, "").apply();
        }
        if (chat.destroyed) {
            return;
        }
        // The box is cleared only when it still shows the sent text in the same mode, so text
        // typed during the send is kept.
        if (chat.noteMode == isNote && chat.composerField.getText().toString().equals(expectedText)) {
            chat.composerField.setText("");
        }
        chat.attachments.clear();
        chat.quote = null;
        chat.refreshState();
        chat.updateSendButton();
        chat.updateStatus();
        chat.draftQuote = "";
        chat.scrollToBottom();
    }
}
