/*
 * Performs one API call, chosen by kind, for MainActivity as a Callable, so the caller receives
 * either the returned JSON or an ApiException. Kinds 0 to 2 fetch notifications, sessions and
 * bootstrap data as the member the ApiClient expects. Kind 3 clears the local push registration
 * and tells the server to disable it. Kind 4 builds a push status line by checking the server's
 * device list, kind 5 asks the server for a test push, and the default revokes other sessions.
 * Push state lives in the native_push shared preferences, and writes to it happen under
 * NativePushRegistrar.lock.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class ApiCallTask implements Callable {
    public final int kind;
    public final MainActivity activity;

    public ApiCallTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object call() throws ApiException {
        // Loop counter used only by the device scan in kind 4.
        int index = 0;
        switch (this.kind) {
            case 0:
                ApiClient apiClient = activity.authController;
                return apiClient.getJson("/api/notifications", apiClient.expectedMember);
            case 1:
                ApiClient apiClient2 = activity.authController;
                return apiClient2.getJson("/api/auth/sessions", apiClient2.expectedMember);
            case 2:
                ApiClient apiClient3 = activity.authController;
                return apiClient3.getJson("/api/bootstrap", apiClient3.expectedMember);
            case 3:
                ApiClient apiClient4 = activity.authController;
                String subscriptionId;
                String memberId;
                // Reading the subscription id and member, clearing the registration and storing
                // the member again all happen under one lock, so no other holder of
                // NativePushRegistrar.lock sees the preferences half updated.
                synchronized (NativePushRegistrar.lock) {
                    SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("native_push", Context.MODE_PRIVATE);
                    subscriptionId = prefs.getString("subscriptionId", "");
                    memberId = new SessionStore(activity).memberId();
                    NativePushRegistrar.clearRegistration(activity);
                    // commit() writes synchronously, so the member id is persisted before the lock
                    // is released.
                    prefs.edit().putString("memberId", memberId).commit();
                }
                // The server call runs outside the lock and only when both ids are non-empty; with
                // no stored subscription there is nothing to disable, and ok is returned in either
                // case.
                if (!subscriptionId.isEmpty() && !memberId.isEmpty()) {
                    JSONObject body = UiUtils.jsonOf("action", "disable", "id", subscriptionId);
                    apiClient4.requestJson("POST", "/api/notifications/native-push", body, memberId);
                }
                return UiUtils.jsonOf("ok", Boolean.TRUE);
            case 4:
                ApiClient apiClient5 = activity.authController;
                // The server is only queried when Firebase is set up, notifications are
                // allowed and push is enabled locally; in every other case the status comes from
                // NativePushRegistrar.getStatusMessage.
                if (!com.google.firebase.FirebaseApp.getApps(activity).isEmpty()) {
                    if (NativePushRegistrar.areNotificationsAllowed(activity)) {
                        if (activity.getApplicationContext().getSharedPreferences("native_push", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
                            String memberId2 = new SessionStore(activity).memberId();
                            String operation = NativePushRegistrar.getOperation(activity);
                            JSONObject response = apiClient5.getJson("/api/notifications/native-push", memberId2);
                            // The response's userId must equal the member that was asked about, and
                            // the operation read before the request must still be current. If either
                            // changed while the request was in flight, a 409 is thrown instead of
                            // returning a stale status.
                            if (memberId2.equals(response.optString("userId")) && operation.equals(NativePushRegistrar.getOperation(activity))) {
                                String reason;
                                if (!response.optBoolean("configured")) {
                                    reason = "Сервер уведомлений ещё не настроен";
                                } else if (!response.optBoolean("available")) {
                                    reason = "Сервис уведомлений временно недоступен. Попробуйте позже.";
                                } else {
                                    SharedPreferences prefs2 = activity.getApplicationContext().getSharedPreferences("native_push", Context.MODE_PRIVATE);
                                    String subscriptionId4 = prefs2.getString("subscriptionId", "");
                                    String installationId = prefs2.getString("installationId", "");
                                    // The phone counts as registered only when some device entry
                                    // matches both the stored subscription id and installation id;
                                    // when no subscription id is stored, nothing can match. For
                                    // example, the device list [{id:s1, installationId:i2}] with
                                    // stored s1 and i1 gives not registered.
                                    JSONArray devices = UiUtils.optArray("devices", response);
                                    boolean found = false;
                                    while (index < devices.length()) {
                                        JSONObject device = devices.optJSONObject(index);
                                        if (device != null && !subscriptionId4.isEmpty()) {
                                            if (subscriptionId4.equals(device.optString("id"))) {
                                                if (installationId.equals(device.optString("installationId"))) {
                                                    found = true;
                                                }
                                            }
                                        }
                                        index = index + 1;
                                    }
                                    if (found) {
                                        reason = "Системные уведомления включены. Телефон зарегистрирован на сервере.";
                                    } else {
                                        reason = "Телефон не зарегистрирован на сервере. Нажмите «Включить Push».";
                                    }
                                }
                                return UiUtils.jsonOf("status", reason);
                            }
                            throw new ApiException(409, "STAFF_IDENTITY_CHANGED", "Вход или настройки уведомлений изменились.");
                        }
                    }
                }
                return UiUtils.jsonOf("status", NativePushRegistrar.getStatusMessage(activity));
            case 5:
                ApiClient apiClient6 = activity.authController;
                String subscriptionId5 = NativePushRegistrar.getPrefs(activity).getString("subscriptionId", "");
                // Any one of three conditions gives a 400 PUSH_DISABLED before any network call:
                // push is disabled locally, no subscription id is stored, or notifications are not
                // allowed.
                if (!activity.getApplicationContext().getSharedPreferences("native_push", Context.MODE_PRIVATE).getBoolean("enabled", false) || subscriptionId5.isEmpty() || !NativePushRegistrar.areNotificationsAllowed(activity)) {
                    throw new ApiException(400, "PUSH_DISABLED", "Сначала включите уведомления.");
                }
                JSONObject body2 = UiUtils.jsonOf("action", "test", "id", subscriptionId5);
                String memberId3 = new SessionStore(activity).memberId();
                return apiClient6.requestJson("POST", "/api/notifications/native-push", body2, memberId3);
            default:
                return activity.authController.postJson("/api/auth/sessions", UiUtils.jsonOf("action", "revoke_others"));
        }
    }
}
