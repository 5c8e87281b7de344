/*
 * Runs one MainActivity action on run(), chosen by the integer kind that is fixed at construction.
 * Each case reads the same activity and returns after a single action. Kind 3 and any kind outside
 * 0 to 11 hand work to runAsync as an ActivityCallable and ActivityConsumer pair. Kinds 7 and 8
 * build a dialog whose button carries an ActivityDialogAction, and kinds 10 and 11 deal with push
 * notification permission and settings.
 */
package app.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ru.calvinor.app.MainActivity;

public final class ActivityRunnable implements Runnable {
  public final MainActivity activity;

  public final int kind;

  public ActivityRunnable(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        this.activity.showInbox();
        return;
      }
      case 1: {
        this.activity.hideKeyboard();
        return;
      }
      case 2: {
        this.activity.showPasswordScreen(false);
        return;
      }
      case 3: {
        MainActivity mainActivity = this.activity;
        // The kind 1 callable's result goes to the kind 0 consumer. The pairing is fixed here, so
        // changing either number changes both the background work and the code that handles its
        // result.
        mainActivity.runAsync(
            new ActivityCallable(mainActivity, 1),
            new ActivityConsumer(mainActivity, 0));
        return;
      }
      case 4: {
        this.activity.showRoom("");
        return;
      }
      case 5: {
        this.activity.showNotifications();
        return;
      }
      case 6: {
        this.activity.showProfile();
        return;
      }
      case 7: {
        MainActivity target = this.activity;
        H.j_2 builder = new H.j_2(target);
        g.b_2 alertDialogParams = (g.b_2) builder.h;
        alertDialogParams.d = "Выйти на этом телефоне?";
        // Action kind 0 goes with the sign-out question. Case 8 below uses action kind 1 with the
        // password recovery text.
        builder.d("Выйти", new ActivityDialogAction(target, 0));
        builder.c();
        builder.f();
        return;
      }
      case 8: {
        MainActivity target = this.activity;
        H.j_2 builder = new H.j_2(target);
        g.b_2 alertDialogParams = (g.b_2) builder.h;
        alertDialogParams.f =
            "Для восстановления пароля откроется защищённая страница аккаунта.";
        builder.d("Открыть", new ActivityDialogAction(target, 1));
        builder.c();
        builder.f();
        return;
      }
      case 9: {
        this.activity.showLoadingScreen();
        return;
      }
      case 10: {
        MainActivity target = this.activity;

        target.navigationGeneration = target.screenGeneration;
        target.unusedTextB =
            new SessionStore(target).loadSession().value;
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices go
        // straight to registerPush. On API 33 and later, registerPush is called here only if the
        // permission is already granted.
        if (Build.VERSION.SDK_INT >= 33
            && target.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
          target.permissionLauncher.x(Manifest.permission.POST_NOTIFICATIONS);
        } else {
          target.registerPush();
        }
        return;
      }
      case 11: {
        Context target = this.activity;
        // The channel is ensured first so that the settings screen opened for channel id
        // staff_messages_v1 has a channel to show. Channel settings exist only from API 26, so
        // older versions open the app details page instead.
        NativePush.ensureChannel(target);
        if (Build.VERSION.SDK_INT >= 26) {
          target.startActivity(
              new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, target.getPackageName())
                  .putExtra(Settings.EXTRA_CHANNEL_ID, "staff_messages_v1"));
        } else {
          target.startActivity(
              new Intent(
                  Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                  Uri.parse("package:" + target.getPackageName())));
        }
        return;
      }
      // Any kind outside 0 to 11, negative values included, runs the kind 5 callable and consumer
      // pair.
      default: {
        MainActivity target = this.activity;
        target.runAsync(
            new ActivityCallable(target, 5),
            new ActivityConsumer(target, 5));
        return;
      }
    }
  }
}
