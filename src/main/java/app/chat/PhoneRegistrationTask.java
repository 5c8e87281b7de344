package app.chat;

import ru.calvinor.app.MainActivity;

/**
 * Confirms push registration of this phone.
 *
 * <p>Mode 0 moves the work onto the UI thread as mode 1. There the confirmation is only shown
 * while the activity is alive, still at the same navigation generation and still holding the
 * same session; on the profile screen the profile is shown again.</p>
 */
public final class PhoneRegistrationTask implements Runnable {
  public final int mode;
  public final MainActivity activity;
  /**
   * accountId is compared with the navigation generation and phone with the session id, so both
   * must be captured at the start.
   */
  public final int accountId;
  public final String phone;

  public PhoneRegistrationTask(MainActivity activity, int accountId, String phone, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.accountId = accountId;
    this.phone = phone;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0 -> {
        MainActivity activity = this.activity;
        // Mode 0 may run off the UI thread, so it posts itself again as mode 1.
        activity.runOnUiThread(
            new PhoneRegistrationTask(
                activity, this.accountId, this.phone, 1));
      }
      default -> {
        MainActivity activity = this.activity;
        int accountId = this.accountId;
        String phone = this.phone;
        // Any change of activity, screen generation or session drops the confirmation without any
        // message.
        if (activity.isDestroyed()
            || accountId != activity.navigationGeneration
            || !phone.equals(new SessionStore(activity).loadSession().sessionId)) return;
        activity.showToast("Телефон зарегистрирован для уведомлений");
        if ("profile".equals(activity.currentScreen)) activity.showProfile();
      }
    }
  }
}
