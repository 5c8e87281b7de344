/*
 * Success step of a paged sequence on the conversation screen. It appends the returned message
 * unless one with the same id is already listed, removes the preferences entry under key, redraws,
 * then calls loadPage for the next index.
 */
package app.chat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ItemAddConsumer implements Consumer {
    public final ConversationScreen owner;
    public final String key;
    public final ArrayList pending;
    public final int page;
    public final ArrayList items;

    public ItemAddConsumer(ConversationScreen owner, String key, ArrayList pending, int page, ArrayList items) {
        this.owner = owner;
        this.key = key;
        this.pending = pending;
        this.page = page;
        this.items = items;
    }

    @Override
    public void accept(Object resObj) {
        ConversationScreen self = owner;
        JSONObject res = (JSONObject) resObj;
        // Results that arrive after the screen is closed are dropped, so nothing is written to it.
        if (self.closed) return;
        String incomingId1 = res.optString("id");
        ArrayList allIds = self.messages;
        Iterator iterator = allIds.iterator();
        boolean exists = false;
        while (iterator.hasNext()) {
            String existingId = ((JSONObject) iterator.next()).optString("id");
            if (existingId.equals(incomingId1)) exists = true;
        }
        // The scan has no early exit, but a single match is enough to skip the add.
        if (!exists) allIds.add(res);
        self.prefs.edit().remove(key).apply();
        self.refresh();
        self.updateHeader();
        self.loadPage(pending, page + 1, items);
    }
}
