/*
 * Runnable behind the two buttons of a pending handoff card. Mode 0 accepts at once: it runs an
 * ApiCallable built with the handoff and the action "accept" through the activity's async runner,
 * and a RequestResultConsumer receives the result. Any other mode declines only after
 * confirmation: it shows an alert whose positive button carries a DialogClickHandler of kind 1
 * with the room and the handoff, plus a cancel button.
 */
package app.chat;

import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import app.net.ApiCallable;

public final class PendingHandoffAction implements Runnable {
    public final int mode;
    public final JSONObject handoff;
    public final ChatRoom room;

    public PendingHandoffAction(ChatRoom room, JSONObject handoff, int mode) {
        this.mode = mode;
        this.room = room;
        this.handoff = handoff;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                final ApiCallable task = new ApiCallable(room, handoff, "accept", 5);
                final ResultHandler consumer = new ResultHandler(1, room, handoff, "accept");
                room.activity.runAsync(task, consumer);
                break;
            default:
                AlertDialog.Builder builder = new AlertDialog.Builder(room.activity);
                builder.setMessage("\u0412\u0435\u0440\u043d\u0443\u0442\u044c \u0434\u0438\u0430\u043b\u043e\u0433 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0432\u0448\u0435\u043c\u0443 \u043e\u0442\u0434\u0435\u043b\u0443?");
                // This branch sends nothing itself; only the positive button's handler receives
                // the room and the handoff.
                builder.setPositiveButton("\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c", new DialogClickHandler(1, room, handoff));
                builder.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null);
                builder.show();
                break;
        }
    }
}
