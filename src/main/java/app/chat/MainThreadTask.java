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
    public final int generation;
    public final String memberId;

    public MainThreadTask(MainActivity activity, int generation, String memberId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.generation = generation;
        this.memberId = memberId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The generation and member id are carried over unchanged, so kind 1 compares
                // against the values captured when this task was created.
                activity.runOnUiThread(new MainThreadTask(activity, this.generation, this.memberId, 1));
                return;
            }
            default: {
                String member = this.memberId;
                // Nothing is shown if the activity is destroyed, the navigation token has moved
                // on, or a different member is now signed in.
                if (!activity.isDestroyed() && generation == activity.navigationToken) {
                    if (member.equals(new AccountStore(activity).identity().memberId)) {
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
