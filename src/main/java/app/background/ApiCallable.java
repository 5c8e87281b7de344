/*
 * Runs one of three calls chosen by kind: handing out the next alarm-manager id from the work
 * database's preference store, fetching the internal chat JSON, or posting a presence heartbeat.
 * The two network branches go through the activity's authController and may throw ApiException.
 */
package app.background;

import androidx.work.impl.WorkDatabase;

import client.ApiClient;
import client.ApiException;
import app.chat.ConversationScreen;
import client.JsonUtils;

import java.util.concurrent.Callable;

import presence.HeartbeatHost;

import ru.calvinor.app.MainActivity;

import workdata.Preference;

public final class ApiCallable implements Callable {
    public final int kind;
    public final Object owner;

    public ApiCallable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object call() throws ApiException {
        switch (this.kind) {
            case 0: {
                // Returns the stored id and saves the next one; for example, a stored 5 returns 5
                // and stores 6, while a missing value returns 0 and stores 1.
                WorkDatabase db = ((IdSource) this.owner).database;
                Long stored = db.l().getLongValue("next_alarm_manager_id");
                int id = 0;
                if (stored != null) {
                    id = stored.intValue();
                }
                // the stored id wraps back to 0 after Integer.MAX_VALUE
                int next = 0;
                if (id != Integer.MAX_VALUE) {
                    next = id + 1;
                }

                db.l().insertPreference(new Preference("next_alarm_manager_id", (long) next));
                return id;
            }
            case 1: {
                ApiClient apiClient = ((ConversationScreen) owner).activity.authController;
                // Fetches the chat JSON with the client's current session.
                return apiClient.getJson("/api/internal-chat", apiClient.session);
            }
            default: {
                // Posts a heartbeat action to the presence endpoint and returns the response.
                return ((MainActivity) ((HeartbeatHost) owner).activity).authController.postJson("/api/presence", JsonUtils.of("action", "heartbeat"));
            }
        }

    }
}
