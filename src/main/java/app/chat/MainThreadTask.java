/*
 * Reports a completed push registration on the UI thread. Kind 0 can run on any thread and only
 * reposts itself as kind 1 through runOnUiThread. Kind 1 shows the confirmation toast and, if the
 * profile is the current screen, redraws it.
 */
package app.chat;

import ru.calvinor.app.MainActivity;

public final class MainThreadTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int navigationToken;
    public final String sessionGeneration;

    public MainThreadTask(MainActivity activity, int navigationToken, String sessionGeneration, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.navigationToken = navigationToken;
        this.sessionGeneration = sessionGeneration;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The navigation token and session generation are carried over unchanged, so kind 1
                // compares against the values captured when this task was created.
                activity.runOnUiThread(new MainThreadTask(activity, this.navigationToken, this.sessionGeneration, 1));
                return;
            }
            default: {
                // Nothing is shown if the activity is destroyed, the navigation token has moved
                // on, or the session changed since.
                if (!activity.isDestroyed() && navigationToken == activity.navigationToken) {
                    if (sessionGeneration.equals(new SessionStore(activity).loadSession().generation)) {
                        activity.showToast("Телефон зарегистрирован для уведомлений");
                        if ("profile".equals(activity.currentScreen)) {
                            activity.showProfile();
                        }
                    }
                }
                return;
            }
        }
    }
}
