package callbacks;

import app.background.ApiCallable;
import app.chat.ConversationsController;
import app.chat.NoOpConsumer;
import app.chat.SearchTextWatcher;
import ru.calvinor.app.MainActivity;

/**
 * A delayed step chosen by kind. Kind 12 is the inbox search's debounced reload: the watcher's
 * controller loads its first page again. Kind 17 is MainActivity's foreground poller: while the
 * activity is resumed, the open conversation loads its new messages and changes every POLL_MILLIS,
 * the presence heartbeat goes out at most every HEARTBEAT_MILLIS once the workspace is loaded, and
 * the poller posts itself again; onPause removes it.
 */
public final class DispatchRunnable implements Runnable {
    public static final long POLL_MILLIS = 5_000L, HEARTBEAT_MILLIS = 30_000L;
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 12:
                ((ConversationsController) ((SearchTextWatcher) this.target).target).loadConversations(false);
                return;
            case 17: {
                MainActivity activity = (MainActivity) this.target;
                if (!activity.isResumed || activity.isDestroyed()) return;
                if (activity.conversationScreen != null) activity.conversationScreen.startPolling();
                long now = System.currentTimeMillis();
                if (activity.userData.has("user") && now - activity.lastPollTime >= HEARTBEAT_MILLIS) {
                    activity.lastPollTime = now;
                    activity.runAsyncWithErrorHandler(new ApiCallable(2, activity), new NoOpConsumer(0), new NoOpConsumer(1));
                }
                activity.mainHandler.postDelayed(this, POLL_MILLIS);
                return;
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
