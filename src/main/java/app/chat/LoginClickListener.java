/*
 * Reads the login form on click and, when email and password are filled, starts the sign-in
 * request off the UI thread. The button is disabled first. The result consumer receives the
 * button, code field, error label and password field, and the error consumer receives the button.
 */
package app.chat;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calvinor.app.MainActivity;
import androidx.appcompat.widget.AppCompatEditText;

public final class LoginClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final AppCompatEditText emailInput;
    public final AppCompatEditText passwordInput;
    public final TextView errorView;
    public final AppCompatEditText codeInput;
    public final MaterialButton loginButton;

    static void login(MainActivity activity, AppCompatEditText emailInput, AppCompatEditText passwordInput, TextView errorView,
            AppCompatEditText codeInput, MaterialButton loginButton) {
        // The email is trimmed but the password is sent exactly as typed, so spaces count.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (!email.isEmpty() && !password.isEmpty()) {
            JSONObject body = UiUtils.jsonOf("email", email, "password", password);
            // The code is added only while its field is visible, so a hidden code field sends
            // email and password alone.
            if (codeInput.getVisibility() == View.VISIBLE) {
                try {
                    body.put("code", codeInput.getText().toString().trim());
                } catch (JSONException e) {
                    // A non-null key never fails here.
                }
            }
            loginButton.setEnabled(false);
            activity.runAsyncWithErrorHandler(new ApiCallable(activity, body, 0),
                    new ActionCallback(activity, loginButton, codeInput, errorView, passwordInput),
                    new ButtonErrorConsumer(activity, loginButton, 0));
            return;
        }
        // A blank email after trimming, or an empty password, sends nothing and only shows this
        // message.
        errorView.setText("Укажите почту и пароль");
    }

    public LoginClickListener(MainActivity activity, AppCompatEditText emailInput, AppCompatEditText passwordInput,
            TextView errorView, AppCompatEditText codeInput, MaterialButton loginButton) {
        this.activity = activity;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.errorView = errorView;
        this.codeInput = codeInput;
        this.loginButton = loginButton;
    }

    @Override
    public final void onClick(View view) {
        login(this.activity, this.emailInput, this.passwordInput, this.errorView, this.codeInput, this.loginButton);
    }

}
