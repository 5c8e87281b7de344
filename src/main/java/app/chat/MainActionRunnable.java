/*
 * Maps each mode to one action on MainActivity. The actions open screens, hide the keyboard, start
 * requests whose outcomes go to ChatResultConsumer, build prompts for logging out and password
 * recovery, request notification permission before push registration, and open notification
 * settings. Modes 0 through 11 are explicit, and any other value runs the default request.
 */
package app.chat;

import android.provider.Settings;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import ru.calvinor.app.MainActivity;

public final class MainActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActionRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.openInbox();
                break;
            case 1:
                this.activity.hideKeyboard();
                break;
            case 2:
                this.activity.showPasswordScreen(false);
                break;
            case 3:
                MainActivity act3 = this.activity;
                // ApiCallTask mode 1 runs through runAsync, and its result goes to
                // ChatResultConsumer mode 0. The default branch pairs ApiCallTask mode 5 with
                // consumer mode 5.
                act3.runAsync(new ApiCallTask(act3, 1), new ChatResultConsumer(act3, 0));
                break;
            case 4:
                this.activity.openRoom("");
                break;
            case 5:
                this.activity.showNotifications();
                break;
            case 6:
                this.activity.showProfile();
                break;
            case 7:
                MainActivity act4 = this.activity;
                androidx.appcompat.app.AlertDialog.Builder logoutBuilder = new androidx.appcompat.app.AlertDialog.Builder(act4);
                logoutBuilder.setTitle("Выйти на этом телефоне?");
                // The logout prompt passes AccountActionClickListener mode 0 with the "Выйти"
                // label. The recovery prompt below uses mode 1 with "Открыть".
                logoutBuilder.setPositiveButton("Выйти", new AccountActionClickListener(act4, 0));
                logoutBuilder.setNegativeButton("Отмена", null);
                logoutBuilder.show();
                break;
            case 8:
                MainActivity act5 = this.activity;
                androidx.appcompat.app.AlertDialog.Builder recoveryBuilder = new androidx.appcompat.app.AlertDialog.Builder(act5);
                recoveryBuilder.setMessage("Для восстановления пароля откроется защищённая страница аккаунта.");
                recoveryBuilder.setPositiveButton("Открыть", new AccountActionClickListener(act5, 1));
                recoveryBuilder.setNegativeButton("Отмена", null);
                recoveryBuilder.show();
                break;
            case 9:
                this.activity.showLoadingScreen();
                break;
            case 10:
                MainActivity act = this.activity;
                // Both values are stored before branching, so they are set whether the permission
                // prompt appears or registerPush runs at once.
                act.selectedFilterIndex = act.navigationToken;
                act.pendingLinkId = new AccountStore(act).getSession().generation;
                // Android 13+ needs the notification permission before registering
                if (Build.VERSION.SDK_INT >= 33 && act.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    act.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    break;
                } else {
                    act.registerPush();
                    break;
                }
            case 11:
                Context context = this.activity;
                NativePushRegistrar.ensureChannel(context);
                // Notification channels exist from API 26. Older versions open the app's details
                // page through a package: URI instead of the channel page for staff_messages_v1.
                context.startActivity(Build.VERSION.SDK_INT >= 26 ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, "staff_messages_v1") : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
                break;
            default:
                MainActivity act7 = this.activity;
                act7.runAsync(new ApiCallTask(act7, 5), new ChatResultConsumer(act7, 5));
                break;
        }
    }
}
