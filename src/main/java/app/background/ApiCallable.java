/*
 * Runs one of two calls chosen by kind: fetching the internal chat JSON, or posting a presence
 * heartbeat.
 * The two network branches go through the activity's authController and may throw ApiException.
 */
package app.background;


import app.chat.ApiClient;
import app.chat.ApiException;
import app.chat.ConversationScreen;
import app.chat.UiUtils;

import java.util.concurrent.Callable;


import ru.calvinor.app.MainActivity;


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
            case 1: {
                ApiClient apiClient = ((ConversationScreen) owner).activity.authController;
                // Fetches the chat JSON with the client's current session.
                return apiClient.getJson("/api/internal-chat", apiClient.expectedMember);
            }
            default: {
                // Posts a heartbeat action to the presence endpoint and returns the response.
                return ((MainActivity) owner).authController.postJson("/api/presence", UiUtils.jsonOf("action", "heartbeat"));
            }
        }

    }
}
