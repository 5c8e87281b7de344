/*
 * Handles the outcome of asynchronous requests, with kind choosing the handler. target is the
 * MainActivity, or a TextView for the default kind. Successes arrive as JSONObjects, and failures
 * arrive as Throwables in kinds 1 and 3. Kind 2 is the bootstrap path: it stores the user data,
 * records the member id in the API client, session store and native_push preferences, rebuilds the
 * screen and, if push is enabled, queues a token sync. The other kinds list sessions, confirm a
 * rename, a push test or revoked sessions, open a room or conversation, or show a status line.
 */
package app.chat;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class ChatResultConsumer implements Consumer {
    public final int kind;
    /**
     * Typed as KeyEvent.Callback so one field can hold either the activity or a TextView; each
     * branch casts it to what that kind needs.
     */
    public final KeyEvent.Callback target;

    public ChatResultConsumer(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        int index = 0;
        switch (kind) {
            case 0: {
                JSONObject data = (JSONObject) value;
                MainActivity activity = (MainActivity) this.target;
                JSONArray sessions = UiUtils.optArray("sessions", data);
                StringBuilder sb = new StringBuilder();
                // Each session adds its device name, a marker when current is 1, an expiry line
                // and a blank line.
                for (; index < sessions.length(); index = index + 1) {
                    JSONObject session = sessions.optJSONObject(index);
                    sb.append(session.optString("deviceName"));
                    sb.append(session.optInt("current") == 1 ? " · этот телефон" : "");
                    sb.append("\nДо ");
                    sb.append(UiUtils.formatDate(session.optLong("expiresAt")));
                    sb.append("\n\n");
                }
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                // The title, the session list, the second button label and an
                // AccountActionClickListener of kind 2 are set; show() is called only after all of
                // them are set.
                builder.setTitle("Активные входы");
                String message = sb.toString();
                builder.setMessage(message);
                builder.setPositiveButton("Готово", null);
                AccountActionClickListener clickListener = new AccountActionClickListener(activity, 2);
                builder.setNeutralButton("Завершить остальные", clickListener);
                builder.show();
                return;
            }
            case 1: {
                ((MainActivity) this.target).showError((Throwable) value);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                activity.userData = (JSONObject) value;
                // The user id becomes expectedMember at once, so later client calls are made for
                // this member.
                String memberId = UiUtils.optText("id", activity.userData.optJSONObject("user"));
                activity.authController.expectedMember = memberId;
                SessionStore sessionStore = activity.authController.sessionStore;
                synchronized (SessionStore.LOCK) {
                    // The id is saved only when it is 1 to 128 characters long and the stored
                    // identity is valid; otherwise the stored member_id is left as it was.
                    if (memberId != null && !memberId.isEmpty() && memberId.length() <= 128) {
                        if (sessionStore.loadSession().isValid()) {
                            sessionStore.prefs.edit().putString("member_id", memberId).commit();
                        }
                    }
                }
                synchronized (NativePushRegistrar.lock) {
                    String previousMemberId = activity.getApplicationContext().getSharedPreferences("native_push", Context.MODE_PRIVATE).getString("memberId", "");
                    // A changed member clears the old push registration before the new member id
                    // is recorded, and both steps happen under the registrar lock.
                    if (!previousMemberId.equals(memberId)) {
                        NativePushRegistrar.clearRegistration(activity);
                    }
                    activity.getApplicationContext().getSharedPreferences("native_push", Context.MODE_PRIVATE).edit().putString("memberId", memberId).commit();
                }
                activity.restoreScreen();
                // restoreScreen runs before the sync is queued. The work input carries mode sync
                // and is passed to enqueueWorker with token as its last argument.
                if (activity.getApplicationContext().getSharedPreferences("native_push", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
                    Context context = activity.getApplicationContext();
                    LinkedHashMap map = new LinkedHashMap();
                    map.put("mode", "sync");
                    androidx.work.Data inputData = new androidx.work.Data.Builder().putAll(map).build();
                    NativePushRegistrar.enqueueWorker(context, inputData, "token");
                }
                return;
            }
            case 3: {
                Throwable throwable = (Throwable) value;
                MainActivity activity = (MainActivity) this.target;
                activity.showError(throwable);
                // A retry button is added only while the loading screen is shown; pressing it runs
                // MainActionRunnable of kind 9.
                if ("loading".equals(activity.currentScreen)) {
                    activity.contentLayout.addView(UiUtils.createButton(activity, "Повторить", new MainActionRunnable(activity, 9)));
                }
                return;
            }
            case 4: {
                JSONObject data = (JSONObject) value;
                MainActivity activity = (MainActivity) this.target;
                // Only the locally cached user name is updated. A missing user object raises
                // JSONException, which is ignored, and the toast still shows.
                try {
                    activity.userData.getJSONObject("user").put("name", data.optString("name"));
                } catch (JSONException e) {
                }
                activity.showToast("Имя сохранено");
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) this.target;
                activity.showToast("Тест поставлен в очередь. Сверните приложение.");
                return;
            }
            case 6: {
                JSONObject data = (JSONObject) value;
                MainActivity activity = (MainActivity) this.target;
                String roomId = UiUtils.optText("roomId", data);
                // A non-empty roomId takes priority; otherwise the conversationId field is opened.
                if (!roomId.isEmpty()) {
                    activity.openRoom(roomId);
                    return;
                }
                activity.openConversation(data.optString("conversationId"));
                return;
            }
            case 7: {
                ((MainActivity) this.target).showToast("Другие входы завершены");
                return;
            }
            default: {
                JSONObject data = (JSONObject) value;
                String status = data.optString("status");
                ((TextView) this.target).setText(status);
                return;
            }
        }
    }
}
