/*
 * Posts one JSON request through the activity's ApiClient and returns its response. Mode 0 sends
 * the body as it is to the login endpoint. Any other mode sends only the body's id to the
 * notification-open endpoint, as an empty string when id is missing.
 */
package app.chat;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class ApiCallable implements Callable {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject body;

    public ApiCallable(MainActivity activity, JSONObject body, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.body = body;
    }

    @Override
    public final Object call() throws ApiException {
        switch (this.mode) {
            case 0:
                return this.activity.authController.postJson("/api/auth/login", this.body);
            default:
                return this.activity.authController.postJson("/api/notifications/open", UiUtils.jsonOf("id", this.body.optString("id")));
        }
    }
}
