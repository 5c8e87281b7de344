package app.chat;

import androidx.activity.OnBackPressedCallback;

import ru.calvinor.app.MainActivity;

/**
 * System back: a conversation goes back to the inbox and a room to the team list, as their header
 * back buttons do; on any other screen the activity closes.
 */
public final class BackNavigationCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.currentScreen.startsWith("conversation:")) {
            new MainActionRunnable(activity, 0).run();
        } else if (activity.currentScreen.startsWith("room:") && activity.roomScreen != null) {
            new ChatTask(activity.roomScreen, 2).run();
        } else {
            activity.finish();
        }
    }
}
