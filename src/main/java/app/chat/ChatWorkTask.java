/*
 * Runs one of two unrelated jobs chosen by kind, and each kind casts the four Object fields
 * differently. Kind 0 starts a file upload for a conversation screen. The other kind passes a
 * value from result to each observer in a list, then calls t0.h.b with the config, the database
 * and that same list.
 */
package app.chat;

import androidx.work.impl.WorkDatabase;

import java.util.List;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class ChatWorkTask implements Runnable {
    public final int kind;
    public final Object tasks;
    public final Object result;
    public final Object config;
    public final Object database;

    public ChatWorkTask(Object tasks, Object result, Object config, Object database, int kind) {
        this.kind = kind;
        this.tasks = tasks;
        this.result = result;
        this.config = config;
        this.database = database;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ConversationScreen chat = (ConversationScreen) tasks;
                JSONObject jsonObject = (JSONObject) result;
                String conversationId = jsonObject.optString("id");
                String path = (String) config;
                String extra = (String) this.database;
                MainActivity activity = chat.activity;
                activity.showToast("Загружаем файл…");
                // The navigation token and member id are captured before the work goes to
                // backgroundExecutor, so they reflect the moment the upload started, not when it
                // runs.
                int navigationToken = activity.navigationToken;
                String memberId = new SessionStore(activity).loadSession().memberId;
                activity.backgroundExecutor.execute(new ResultDeliveryTask(activity, navigationToken, memberId, conversationId, path, extra, 1));
                return;
            default:
                List observers = (List) tasks;
                // Every observer receives field a of result before t0.h.b is called.
                for (t0.f_2 observer : (List<t0.f_2>) observers) {
                    observer.b(((B0.j_2) result).a);
                }
                t0.h.b((s0.a_2) config, (WorkDatabase) database, observers);
                return;
        }
    }
}
