package app.chat;

import androidx.work.impl.WorkDatabase;

import java.util.List;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

/**
 * Runnable whose {@code mode} selects one of two jobs.
 *
 * <ul>
 *   <li><strong>mode 0</strong> – starts loading an attachment of a conversation message on the
 *       activity's executor: {@code first} is the {@link ConversationView}, {@code second} the
 *       message, {@code third} and {@code fourth} are passed on as strings.</li>
 *   <li><strong>other modes</strong> – hands the work id of {@code second} to every scheduler in
 *       {@code first} and then schedules work again with the configuration in {@code third} and
 *       the database in {@code fourth}.</li>
 * </ul>
 */
public final class BackgroundTask implements Runnable {
  public final int mode;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;

  public BackgroundTask(Object first, Object second, Object third, Object fourth, int mode) {
    this.mode = mode;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0 -> {
        ConversationView chat = (ConversationView) this.first;
        String id = ((JSONObject) this.second).optString("id");
        MainActivity activity = chat.activity;
        String url = (String) this.third;
        String contentType = (String) this.fourth;
        // Runs on the calling thread before the load is queued.
        activity.showToast("Загружаем файл…");
        // Captured now, so the queued load carries the navigation generation and session that were
        // current when it was requested.
        int current = activity.navigationGeneration;
        String memberId = new SessionStore(activity).loadSession().sessionId;
        activity.executor.execute(
            new BackgroundTaskRunnable(activity, current, memberId, id, url, contentType, 1));
      }
      default -> {
        List<t0.f_2> listeners = (List<t0.f_2>) this.first;
        // Every listener receives the work id before work is scheduled again.
        for (t0.f_2 listener : listeners) {
          listener.b(((B0.j_2) this.second).a);
        }
        // Runs only after all listeners have been called, using the same list.
        t0.h.b((s0.a_2) this.third, (WorkDatabase) this.fourth, listeners);
      }
    }
  }
}
