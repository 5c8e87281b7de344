/*
 * Opens the item behind a clicked row using the id from its JSON. Mode 0 opens it as a
 * conversation through the adapter's controller; any other mode opens it as a room through the
 * chat room's activity.
 */
package app.chat;

import android.view.View;

import org.json.JSONObject;

public final class ItemClickListener implements View.OnClickListener {
    /**
     * Also fixes the type target is cast to: 0 means ConversationAdapter, and any other value
     * means ChatRoom.
     */
    public final int mode;
    public final Object target;
    public final JSONObject item;

    public ItemClickListener(Object target, JSONObject item, int mode) {
        this.mode = mode;
        this.target = target;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            default: {
                String id = item.optString("id");
                ((ChatRoom)this.target).activity.openRoom(id);
                return;
            }
            case 0: {
                ((ConversationAdapter)this.target).controller.activity.openConversation(item.optString("id"));
                return;
            }
        }
    }
}
