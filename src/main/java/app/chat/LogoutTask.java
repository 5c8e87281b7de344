package app.chat;

import auth.LogoutRequest;
import ru.calvinor.app.MainActivity;

/**
 * Sends the logout request on a background thread. The local session is already gone, so a
 * failed request is ignored; then the login screen is shown unless a newer screen took over.
 */
public final class LogoutTask implements Runnable {
    public final MainActivity activity;
    public final LogoutRequest result;
    public final int navigationToken;

    public LogoutTask(MainActivity activity, LogoutRequest result, int navigationToken) {
        this.activity = activity;
        this.result = result;
        this.navigationToken = navigationToken;
    }

    @Override
    public void run() {
        try {
            result.client.httpClient.newCall(result.request).execute().close();
        } catch (Exception ignored) {
        }
        activity.runOnUiThread(() -> MainActivity.onLoggedOutElsewhere(activity, navigationToken));
    }
}
