/*
 * Makes one blocking server call, chosen by kind, and returns its JSON or throws ApiException.
 * Kinds 0 to 2 read notifications, sessions and bootstrap data for the session's expected member.
 * Kind 3 turns native push off locally and then tells the server. Kind 4 builds a push status
 * message, and kind 5 sends a test push. Any other kind revokes the other sessions.
 */
package app.chat;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import app.push.PushConfig;
import ru.calvinor.app.MainActivity;

public final class ServerTask implements Callable {
    public final int kind;
    public final MainActivity activity;

    public ServerTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object call() throws ApiException {
        JSONObject jsonOf;
        switch (this.kind) {
            case 0:
                return this.activity.session.getJson("/api/notifications", this.activity.session.expectedMember);
            case 1:
                return this.activity.session.getJson("/api/auth/sessions", this.activity.session.expectedMember);
            case 2:
                return this.activity.session.getJson("/api/bootstrap", this.activity.session.expectedMember);
            case 3:
                MainActivity mainActivity = this.activity;
                ApiClient apiClient = mainActivity.session;
                String string;
                String str;
                // Reading the subscription id, disabling push and storing the member id all happen
                // while holding NativePush.LOCK, as one step with respect to other code that takes
                // the lock.
                synchronized (NativePush.LOCK) {
                    string = mainActivity.getApplicationContext().getSharedPreferences("native_push", 0).getString("subscriptionId", "");
                    String memberId = new SessionStore(mainActivity).memberId();
                    NativePush.disable(mainActivity);
                    // commit writes synchronously, so the member id is on disk before the lock is
                    // released.
                    mainActivity.getApplicationContext().getSharedPreferences("native_push", 0).edit().putString("memberId", memberId).commit();
                    str = memberId;
                }
                // The server call needs both a subscription id and a member id. The local disable
                // has already happened either way, and ok:true is returned unless the request
                // throws.
                if (!string.isEmpty() && !str.isEmpty()) {
                    apiClient.requestJson("POST", "/api/notifications/native-push", UiUtils.jsonOf("action", "disable", "id", string), str);
                }
                return UiUtils.jsonOf("ok", Boolean.TRUE);
            case 4:
                MainActivity mainActivity2 = this.activity;
                ApiClient apiClient2 = mainActivity2.session;
                Object obj = NativePush.LOCK;
                // Without a push key, notification permission or the enabled flag, only the local
                // status message is returned and no request is made.
                if (PushConfig.getKey().isEmpty() || !NativePush.canNotify(mainActivity2) || !mainActivity2.getApplicationContext().getSharedPreferences("native_push", 0).getBoolean("enabled", false)) {
                    jsonOf = UiUtils.jsonOf("status", NativePush.getStatusMessage(mainActivity2));
                } else {
                    String memberId2 = new SessionStore(mainActivity2).memberId();
                    String operation = NativePush.getOperation(mainActivity2);
                    JSONObject jsonObject = apiClient2.getJson("/api/notifications/native-push", memberId2);
                    // The reply must name the same member, and the push operation must be
                    // unchanged since before the request. Otherwise a 409 is thrown instead of
                    // reporting status for a different state.
                    if (memberId2.equals(jsonObject.optString("userId")) && operation.equals(NativePush.getOperation(mainActivity2))) {
                        String str2;
                        if (!jsonObject.optBoolean("configured")) {
                            str2 = "Сервер уведомлений ещё не настроен";
                        } else if (jsonObject.optBoolean("available")) {
                            String string2 = mainActivity2.getApplicationContext().getSharedPreferences("native_push", 0).getString("subscriptionId", "");
                            String string3 = mainActivity2.getApplicationContext().getSharedPreferences("native_push", 0).getString("installationId", "");
                            JSONArray optArray = UiUtils.optArray("devices", jsonObject);
                            boolean z = false;
                            for (int i = 0; i < optArray.length(); i++) {
                                JSONObject optJSONObject = optArray.optJSONObject(i);
                                // A device matches only when both its id and its installationId
                                // equal the stored values. An empty stored subscription id never
                                // matches.
                                if (optJSONObject != null && !string2.isEmpty() && string2.equals(optJSONObject.optString("id")) && string3.equals(optJSONObject.optString("installationId"))) {
                                    z = true;
                                }
                            }
                            str2 = z ? "Системные уведомления включены. Телефон зарегистрирован на сервере." : "Телефон не зарегистрирован на сервере. Нажмите «Включить Push».";
                        } else {
                            str2 = "Сервис уведомлений временно недоступен. Попробуйте позже.";
                        }
                        jsonOf = UiUtils.jsonOf("status", str2);
                    } else {
                        throw new ApiException(409, "STAFF_IDENTITY_CHANGED", "Вход или настройки уведомлений изменились.");
                    }
                }
                return jsonOf;
            case 5:
                MainActivity mainActivity3 = this.activity;
                ApiClient apiClient3 = mainActivity3.session;
                String string4 = NativePush.getPrefs(mainActivity3).getString("subscriptionId", "");
                // A test push needs push enabled, a stored subscription id and notification
                // permission. Otherwise a 400 PUSH_DISABLED error is thrown and no request is
                // sent.
                if (mainActivity3.getApplicationContext().getSharedPreferences("native_push", 0).getBoolean("enabled", false) && !string4.isEmpty() && NativePush.canNotify(mainActivity3)) {
                    return apiClient3.requestJson("POST", "/api/notifications/native-push", UiUtils.jsonOf("action", "test", "id", string4), new SessionStore(mainActivity3).memberId());
                }
                throw new ApiException(400, "PUSH_DISABLED", "Сначала включите уведомления.");
            default:
                // Unlike the other calls, this one is posted without passing a member id.
                return this.activity.session.postJson("/api/auth/sessions", UiUtils.jsonOf("action", "revoke_others"));
        }
    }
}
