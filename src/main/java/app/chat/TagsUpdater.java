/*
 * Toggles one fixed tag on a conversation. It rebuilds the tag list without that tag, adds it back
 * at the end unless tagged is set, and sends the result through performAction "tags". Nothing
 * happens while the screen is loading, saving or not editable.
 */
package app.chat;

import org.json.JSONArray;

public final class TagsUpdater implements Runnable {
    public final boolean tagged;
    public final ConversationScreen chat;

    public TagsUpdater(ConversationScreen chat, boolean tagged) {
        this.chat = chat;
        this.tagged = tagged;
    }

    @Override
    public final void run() {
        if (chat.busy) {
            return;
        }
        if (chat.historyLoading) {
            return;
        }
        if (!chat.canEdit()) {
            return;
        }
        final JSONArray oldTags = chat.currentTags();
        final JSONArray newTags = new JSONArray();
        // Copy all tags except the toggled one, comparing after trimming whitespace
        for (int n = 0; n < oldTags.length(); ++n) {
            final Object value = oldTags.opt(n);
            // Non-string entries are dropped as well. Any existing copy of the tag, in any letter
            // case, is removed, so the tag appears at most once.
            if (value instanceof String && !((String) value).replaceAll("^[\\s\\p{Z}\\uFEFF]+|[\\s\\p{Z}\\uFEFF]+$", "").equalsIgnoreCase("\u0421\u043e \u0441\u043a\u043b\u0430\u0434\u0430")) {
                newTags.put(value);
            }
        }
        if (!tagged) {
            newTags.put("\u0421\u043e \u0441\u043a\u043b\u0430\u0434\u0430");
        }
        // The limit counts the new list: ten other tags plus the added one make eleven, so a
        // message is shown and nothing is sent.
        if (newTags.length() > 10) {
            chat.showMessage("\u0423\u0436\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e 10 \u043c\u0435\u0442\u043e\u043a. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043e\u0434\u043d\u0443 \u0432 \u0440\u0430\u0437\u0434\u0435\u043b\u0435 \u00ab\u041c\u0435\u0442\u043a\u0438\u00bb.");
        } else {
            chat.performAction("tags", ConversationScreen.jsonOf("tags", newTags));
        }
    }
}
