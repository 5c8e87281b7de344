/*
 * Handles the end of an asynchronous request, and the kind fixed at construction picks the branch
 * and how the shared fields are cast. The comment and message-edit listeners pass kinds 0 and 1 to
 * runAsyncWithHandlers as the failure handler. Those branches take a Throwable and unlock the
 * controls the listener locked. They then either dismiss the dialog once the screen is destroyed,
 * or show the error and reload messages. Any other kind takes a login response JSON and moves on
 * to MFA entry, a password change or loading.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.function.Consumer;

import org.json.JSONObject;

import androidx.appcompat.widget.AppCompatEditText;
import ru.calvinor.app.MainActivity;

/**
 * kind 0 and 1 handle request failures from ConversationScreen dialogs. kind 2 handles a login result
 * from MainActivity, where input holds the MFA code field and dialog holds the password field.
 */
public final class ActionCallback implements Consumer {
    /**
     * Selects the branch in accept; the second constructor always sets 2, which lands in the
     * default branch.
     */
    public final int kind;
    /**
     * Cast to ConversationScreen for kinds 0 and 1 and to MainActivity for every other kind.
     */
    public final Object owner;
    public final Button button;
    public final AppCompatEditText input;
    /**
     * Holds an AlertDialog for kinds 0 and 1 but the password field for kind 2, which is why the
     * shared type is KeyEvent.Callback.
     */
    public final KeyEvent.Callback dialog;
    public final TextView errorView;

    /**
     * CommentSubmitListener uses this with kind 0, and MessageEditClickListener uses it with kind
     * 1.
     */
    public ActionCallback(ConversationScreen owner, Button button, AppCompatEditText input, AlertDialog dialog, TextView errorView, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.button = button;
        this.input = input;
        this.dialog = dialog;
        this.errorView = errorView;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                Throwable error = (Throwable) value;
                ConversationScreen chat = (ConversationScreen) owner;
                // Clears the flag CommentSubmitListener set, so the screen accepts a new submit.
                chat.busy = false;
                button.setEnabled(true);
                input.setEnabled(true);
                // Once the screen is destroyed the dialog is only dismissed; no error text is set
                // and nothing reloads.
                if (chat.destroyed) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    alertDialog.dismiss();
                    return;
                }
                errorView.setText(ConversationScreen.errorMessage(error));
                // Authentication failures are also reported to the activity, on top of the inline
                // error text.
                if (ConversationScreen.isAuthError(error)) {
                    chat.activity.showError(error);
                }
                chat.loadMessages();
                break;
            }
            case 1: {
                Throwable error = (Throwable) value;
                ConversationScreen chat = (ConversationScreen) owner;
                button.setEnabled(true);
                input.setEnabled(true);
                AlertDialog alertDialog = (AlertDialog) dialog;
                // Undoes the setCancelable(false) applied when the edit or delete was sent, so the
                // user can close the dialog again.
                alertDialog.setCancelable(true);
                if (chat.destroyed) {
                    alertDialog.dismiss();
                    return;
                }
                errorView.setText(ConversationScreen.errorMessage(error));
                if (ConversationScreen.isAuthError(error)) {
                    chat.activity.showError(error);
                }
                chat.loadMessages();
                break;
            }
            default: {
                JSONObject data = (JSONObject) value;
                MainActivity activity = (MainActivity) owner;
                MaterialButton loginButton = (MaterialButton) button;
                loginButton.setEnabled(true);
                // When MFA is required, the code field is revealed and the password is kept; only
                // the other path clears it.
                if (data.optBoolean("mfaRequired")) {
                    input.setVisibility(View.VISIBLE);
                    input.requestFocus();
                    errorView.setText("Введите код из приложения-аутентификатора или резервный код.");
                } else {
                    ((AppCompatEditText) dialog).setText("");
                    activity.hideKeyboard();
                    if (data.optBoolean("mfaRecovered")) {
                        activity.showToast("Вход восстановлен резервным кодом. Заново настройте двухэтапную проверку в настройках аккаунта.");
                    }
                    // mustChange leads to the password screen instead of the loading screen.
                    if (data.optBoolean("mustChange")) {
                        activity.showPasswordScreen(true);
                    } else {
                        activity.showLoadingScreen();
                    }
                }
            }
        }
    }

    /**
     * Builds the login variant; note that passwordInput is stored in dialog and mfaInput in input.
     */
    public ActionCallback(MainActivity activity, MaterialButton loginButton, AppCompatEditText mfaInput, TextView errorView, AppCompatEditText passwordInput) {
        this.kind = 2;
        this.owner = activity;
        this.button = loginButton;
        this.input = mfaInput;
        this.errorView = errorView;
        this.dialog = passwordInput;
    }
}
