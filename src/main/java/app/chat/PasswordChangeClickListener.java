/*
 * Checks the new-password form on click and, when it passes, sends the change request off the UI
 * thread together with the entered code. On success the form consumer gets the code field and both
 * password fields. On failure the error consumer gets the submit button.
 */
package app.chat;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import app.net.ApiCallable;
import ru.calvinor.app.MainActivity;
import androidx.appcompat.widget.AppCompatEditText;

public final class PasswordChangeClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final AppCompatEditText passwordInput;
    public final AppCompatEditText repeatInput;
    public final MaterialButton submitButton;
    public final AppCompatEditText codeInput;

    static void submit(MainActivity activity, AppCompatEditText passwordInput, AppCompatEditText repeatInput,
            MaterialButton submitButton, AppCompatEditText codeInput) {
        String password = passwordInput.getText().toString();
        // The password must be at least 5 characters and equal the repeat field exactly,
        // untrimmed; e.g. "abcd" fails on length and falls through to the toast.
        if (password.length() >= 5) {
            if (password.equals(repeatInput.getText().toString())) {
                // Disabled before the request so a second tap cannot send it again while it runs.
                submitButton.setEnabled(false);
                activity.runAsyncWithErrorHandler(new ApiCallable(activity, codeInput, password, 7),
                        new RoomResultConsumer(activity, codeInput, passwordInput, repeatInput, 1),
                        new ButtonErrorConsumer(activity, submitButton, 1));
                return;
            }
        }
        activity.showToast("Проверьте длину пароля и повторный ввод");
    }

    public PasswordChangeClickListener(MainActivity activity, AppCompatEditText passwordInput, AppCompatEditText repeatInput,
            MaterialButton submitButton, AppCompatEditText codeInput) {
        this.activity = activity;
        this.passwordInput = passwordInput;
        this.repeatInput = repeatInput;
        this.submitButton = submitButton;
        this.codeInput = codeInput;
    }

    @Override
    public final void onClick(View view) {
        submit(this.activity, this.passwordInput, this.repeatInput, this.submitButton, this.codeInput);
    }

}
