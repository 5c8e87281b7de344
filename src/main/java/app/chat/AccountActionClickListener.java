/*
 * Handles the account actions behind dialog buttons, chosen by kind: 0 signs out here, 1 opens
 * password recovery in a browser, 2 asks for confirmation before signing out elsewhere, and any
 * other kind runs that sign-out. Kinds chain: confirmSignOutOthers builds a listener with kind 3,
 * so pressing its positive button reaches the default branch. All actions work through the shared
 * MainActivity and its auth controller.
 */
package app.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import auth.LogoutRequest;
import ru.calvinor.app.MainActivity;

public final class AccountActionClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    static void signOut(MainActivity activity) {
        // isRedirecting blocks a second sign-out while one is running; on the success path this
        // method does not clear it.
        if (!activity.isRedirecting) {
            activity.isRedirecting = true;
            activity.hideKeyboard();
            activity.switchScreen("logout", false);
            UiUtils.setPaddingDp(activity.contentLayout, 24);
            activity.contentLayout.addView(UiUtils.createText(activity, "Завершаем вход…", 18, UiUtils.TEXT_DARK));
            // The local session and user data are cleared before the server call, so the app is
            // signed out locally however the call ends.
            activity.clearSession();
            activity.userData = new JSONObject();
            // The token is read before logout() and handed to the follow-up task together with the
            // result.
            int navigationToken = activity.navigationToken;
            LogoutRequest result;
            try {
                // logout() runs synchronously on the calling thread; only the follow-up work goes
                // to backgroundExecutor.
                result = activity.authController.logout();
            } catch (ApiException e) {
                // The server could not be reached: drop the local session anyway.
                ApiClient client = activity.authController;
                client.sessionStore.clearSession();
                client.expectedMember = null;
                client.clearAttachmentCache();
                activity.isRedirecting = false;
                activity.showLoginScreen("Вы вышли на этом телефоне.");
                return;
            }
            activity.backgroundExecutor.execute(new LogoutTask(activity, result, navigationToken));
        }
    }

    static void openPasswordRecovery(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/account/recovery")));
    }

    static void confirmSignOutOthers(MainActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Завершить ваши входы на всех других устройствах?");
        builder.setPositiveButton("Завершить", new AccountActionClickListener(activity, 3));
        builder.setNegativeButton("Отмена", null);
        builder.show();
    }

    static void signOutOthers(MainActivity activity) {
        activity.runAsync(new ApiCallTask(activity, 6), new ChatResultConsumer(activity, 7));
    }

    public AccountActionClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                signOut(this.activity);
                return;
            case 1:
                openPasswordRecovery(this.activity);
                return;
            case 2:
                confirmSignOutOthers(this.activity);
                return;
            default:
                signOutOthers(this.activity);
        }
    }
}
