/*
 * Runs one of two handoff actions picked by the action code. Code 0 starts an "accept" API call
 * off the UI thread and hands its result to an ActionResultConsumer. Any other code builds and
 * shows a confirmation dialog whose reject button is wired to a DialogActionListener for the same
 * payload.
 */
package app.chat;

import org.json.JSONObject;

import H.j_2;
import app.tasks2.ApiCallTask;
import g.b_2;

public final class HandoffRunnable implements Runnable {
    public final int action;
    public final HandoffHandler controller;
    public final JSONObject payload;

    public HandoffRunnable(HandoffHandler controller, JSONObject payload, int action) {
        this.action = action;
        this.controller = controller;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only 0 is special-cased, so every other value falls into the dialog branch, not just 1.
        switch (action) {
            case 0:
                JSONObject item = payload;
                HandoffHandler c = controller;
                ApiCallTask task = new ApiCallTask(c, item, "accept", 5);
                ActionResultConsumer onAccepted = new ActionResultConsumer(1, c, item, "accept");
                // The task and the consumer get the same handler and item, so the result is
                // applied to the handoff that was accepted.
                c.activity.runAsync(task, onAccepted);
                return;
            default:
                HandoffHandler c1 = controller;
                j_2 builder = new j_2(c1.activity);
                ((b_2) builder.h).f = "Вернуть диалог отправившему отделу?";
                builder.d("Отклонить", new DialogActionListener(1, c1, payload));
                builder.c();
                builder.f();
                return;
        }
    }
}
