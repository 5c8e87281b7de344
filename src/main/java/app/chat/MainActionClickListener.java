package app.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

/**
 * Dialog button handler that runs one of the account actions of {@code MainActivity}.
 *
 * <ul>
 *   <li><b>mode 0</b> – logs out: shows the logging-out screen, clears the user data and ends
 *       the session on the server; if no request can be built, the local session is cleared and
 *       the login screen is shown.</li>
 *   <li><b>mode 1</b> – opens the account recovery page in the browser.</li>
 *   <li><b>mode 2</b> – asks whether to end the sessions on all other devices.</li>
 *   <li><b>other modes</b> – ends the sessions on all other devices.</li>
 * </ul>
 */
public final class MainActionClickListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final MainActivity activity;

  public MainActionClickListener(MainActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface di, int which) {
    switch (mode) {
      case 0 -> {
        MainActivity main = this.activity;
        // The flag blocks repeated taps from starting a second logout while one is in progress.
        if (main.loggingOut) return;
        main.loggingOut = true;
        main.hideKeyboard();
        main.beginScreen("logout", false);
        UiUtils.setPaddingDp(main.contentLayout, 24);
        main.contentLayout.addView(
            UiUtils.createText(main, "Завершаем вход…", 18, UiUtils.TEXT_DARK));
        main.logout();
        main.userData = new JSONObject();
        // Captured before queuing, so the logout result can be matched to this screen.
        int navigationId = main.navigationGeneration;
        try {
          B0.m_2 request = main.session.logout();
          main.executor.execute(new androidx.activity.j_2(main, request, navigationId));
        } catch (ApiException expired) {
          ApiClient session = main.session;
          session.sessionStore.clearSession();
          session.expectedMember = null;
          session.clearAttachments();
          main.loggingOut = false;
          main.showLoginScreen("Вы вышли на этом телефоне.");
        }
      }
      case 1 -> {
        Context activity = this.activity;
        activity.startActivity(
            new Intent(
                "android.intent.action.VIEW",
                Uri.parse("https://app.example/account/recovery")));
      }
      case 2 -> {
        MainActivity activity = this.activity;
        H.j_2 alert = new H.j_2(activity);
        ((g.b_2) alert.h).f = "Завершить ваши входы на всех других устройствах?";
        // Only the confirm button does anything. It runs mode 3, which ends the other sessions.
        alert.d("Завершить", new MainActionClickListener(activity, 3));
        alert.c();
        alert.f();
      }
      default -> {
        MainActivity activity = this.activity;
        // On success, kind 7 shows the "other sessions ended" message.
        activity.runAsync(new ServerTask(activity, 6), new MultiActionConsumer(activity, 7));
      }
    }
  }
}
