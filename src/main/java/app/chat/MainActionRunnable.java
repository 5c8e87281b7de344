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
import android.content.pm.PackageManager;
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
                // ApiCallTask mode 1 runs through runAsync, and its result goes to
                // ChatResultConsumer mode 0. The default branch pairs ApiCallTask mode 5 with
                // consumer mode 5.
                activity.runAsync(new ApiCallTask(activity, 1), new ChatResultConsumer(activity, 0));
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
                androidx.appcompat.app.AlertDialog.Builder logoutBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                logoutBuilder.setTitle("Выйти на этом телефоне?");
                // The logout prompt passes AccountActionClickListener mode 0 with the "Выйти"
                // label. The recovery prompt below uses mode 1 with "Открыть".
                logoutBuilder.setPositiveButton("Выйти", new AccountActionClickListener(activity, 0));
                logoutBuilder.setNegativeButton("Отмена", null);
                logoutBuilder.show();
                break;
            case 8:
                androidx.appcompat.app.AlertDialog.Builder recoveryBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                recoveryBuilder.setMessage("Для восстановления пароля откроется защищённая страница аккаунта.");
                recoveryBuilder.setPositiveButton("Открыть", new AccountActionClickListener(activity, 1));
                recoveryBuilder.setNegativeButton("Отмена", null);
                recoveryBuilder.show();
                break;
            case 9:
                this.activity.showLoadingScreen();
                break;
            case 10:
                // Both values are stored before branching, so they are set whether the permission
                // prompt appears or registerPush runs at once.
                activity.permissionRequestToken = activity.navigationToken;
                activity.permissionRequestGeneration = new SessionStore(activity).loadSession().generation;
                // Android 13+ needs the notification permission before registering
                if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    break;
                } else {
                    activity.registerPush();
                    break;
                }
            case 11:
                Context context = activity;
                NativePushRegistrar.ensureChannel(context);
                // Notification channels exist from API 26. Older versions open the app's details
                // page through a package: URI instead of the channel page for staff_messages_v1.
                context.startActivity(Build.VERSION.SDK_INT >= 26 ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, "staff_messages_v1") : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
                break;
            default:
                activity.runAsync(new ApiCallTask(activity, 5), new ChatResultConsumer(activity, 5));
                break;
        }
    }
}
