/*
 * Receives the result of an asynchronous call and turns it into UI or stored state, as selected by
 * the kind fixed at construction. The target is cast on each call, so the caller must pair each
 * kind with the matching target type and value type. Kinds 0, 2, 4, 6 and the default expect a
 * response JSONObject; kinds 1 and 3 expect a Throwable. Kind 2 also commits the member id to the
 * session store and to the native_push preferences.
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

/**
 * Completion callback whose behaviour is chosen by {@code kind}.
 *
 * <p>For every kind except the default one the target is a {@link MainActivity}: kind 0 lists
 * the active sessions in a dialog, kinds 1 and 3 show an error (kind 3 also offers a retry
 * button while loading), kind 2 takes over the loaded user and syncs push registration, kind 4
 * stores the saved name, kind 6 opens a room or conversation and kinds 5 and 7 show a fixed
 * message. The default kind writes the returned status into a {@link TextView}.</p>
 */
public final class MultiActionConsumer implements Consumer {
  public final int kind;
  /**
   * Held as KeyEvent.Callback because both Activity and View implement it; a target of the wrong
   * type for the kind fails with ClassCastException in accept.
   */
  public final KeyEvent.Callback target;

  public MultiActionConsumer(KeyEvent.Callback target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void accept(Object value) {
    switch (kind) {
      case 0 -> {
        JSONObject response = (JSONObject) value;
        MainActivity main = (MainActivity) this.target;
        JSONArray sessions = UiUtils.optArray("sessions", response);
        StringBuilder builder = new StringBuilder();
        // Each session adds its device name, a marker when current is 1, an expiry line and a
        // blank line; an empty array leaves the dialog message empty.
        for (int index = 0; index < sessions.length(); index++) {
          JSONObject session = sessions.optJSONObject(index);
          builder.append(session.optString("deviceName"));
          builder.append(session.optInt("current") == 1 ? " · этот телефон" : "");
          builder.append("\nДо ");
          builder.append(UiUtils.formatDate(session.optLong("expiresAt")));
          builder.append("\n\n");
        }
        H.j_2 alert = new H.j_2(main);
        g.b_2 params = (g.b_2) alert.h;
        params.d = "Активные входы";
        params.f = builder.toString();
        alert.d("Готово", null);
        // Mode 2 first asks for confirmation and only then ends the other sessions, so this button
        // cannot end them in one tap.
        MainActionClickListener endOthers = new MainActionClickListener(main, 2);
        params.j = "Завершить остальные";
        params.k = endOthers;
        alert.f();
      }
      case 1 -> ((MainActivity) this.target).showError((Throwable) value);
      case 2 -> {
        MainActivity main = (MainActivity) this.target;
        // The whole response replaces userData before the id is read from its user object.
        String userId = UiUtils.optText("id", (main.userData = (JSONObject) value).optJSONObject("user"));
        ApiClient session = main.session;
        session.expectedMember = userId;
        SessionStore store = session.sessionStore;
        synchronized (SessionStore.LOCK) {
          // The member id is stored only if it is non-empty, at most 128 characters and the saved
          // session is valid; the null check comes first so isEmpty cannot throw. Holding the lock
          // keeps the session check and the write together.
          if (userId != null && !userId.isEmpty() && userId.length() <= 128 && store.loadSession().isValid()) {
            store.prefs.edit().putString("member_id", userId).commit();
          }
        }
        synchronized (NativePush.LOCK) {
          // When a different member logs in, the old push registration is cleared before the new
          // id is written. A null userId never equals the stored string, so it also clears.
          if (!main.getApplicationContext().getSharedPreferences("native_push", 0).getString("memberId", "")
              .equals(userId)) {
            NativePush.clearRegistration(main);
          }
          main.getApplicationContext().getSharedPreferences("native_push", 0).edit().putString("memberId", userId)
              .commit();
        }
        main.onUserLoaded();
        // Push sync is scheduled only when push was enabled on this phone.
        if (main.getApplicationContext().getSharedPreferences("native_push", 0).getBoolean("enabled", false)) {
          Context applicationContext = main.getApplicationContext();
          LinkedHashMap map = new LinkedHashMap<>();
          map.put("mode", "sync");
          s0.i data = new s0.i(map);
          f1.a_2.K(data);
          NativePush.scheduleSync(applicationContext, data, "token");
        }
      }
      case 3 -> {
        Throwable error = (Throwable) value;
        MainActivity main = (MainActivity) this.target;
        main.showError(error);
        // The retry button is added only on the loading screen; elsewhere just the error is shown.
        if ("loading".equals(main.currentScreen)) {
          main.contentLayout.addView(UiUtils.createButton(main, "Повторить", new ActivityClickListener(main, 9)));
        }
      }
      case 4 -> {
        JSONObject response = (JSONObject) value;
        MainActivity main = (MainActivity) this.target;
        try {
          // A missing user object throws JSONException, which is ignored, so the toast still
          // appears.
          main.userData.getJSONObject("user").put("name", response.optString("name"));
        } catch (JSONException e) {}
        main.showToast("Имя сохранено");
      }
      case 5 -> ((MainActivity) this.target).showToast("Тест поставлен в очередь. Сверните приложение.");
      case 6 -> {
        JSONObject response = (JSONObject) value;
        MainActivity main = (MainActivity) this.target;
        String roomId = UiUtils.optText("roomId", response);
        // A non-empty roomId wins; otherwise the conversation id is opened.
        if (!roomId.isEmpty()) main.showRoom(roomId);
        else main.showConversation(response.optString("conversationId"));
      }
      case 7 -> ((MainActivity) this.target).showToast("Другие входы завершены");
      default -> {
        JSONObject response = (JSONObject) value;
        String status = response.optString("status");
        ((TextView) this.target).setText(status);
      }
    }
  }
}
