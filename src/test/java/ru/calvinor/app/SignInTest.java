/*
 * Covers the first start and the sign-in form. A cold start shows the form, creates the
 * staff_messages_v1 channel and has Firebase set up with project id local-placeholder. Correct
 * credentials reach the inbox and store member m1. A member with two-step sign-in must give a
 * code. An empty or wrong password leaves the form in place with no valid session.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.chat.SessionStore;
import standin.ApiServer;

/** Jobs 1 and 2: the app's start, and signing in. */
public class SignInTest extends JobCase {

    @Test
    public void newStartShowsSignInWithChannelAndFirebase() throws Exception {
        launch();
        assertShows("login-email");
        assertShows("Войти");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("staff_messages_v1"));
        assertEquals("local-placeholder", FirebaseApp.getInstance().getOptions().getProjectId());
    }

    @Test
    public void signInOpensTheInbox() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        assertShows("Диалоги · 4");
        assertShows("Павел Зуев");
        assertEquals("m1", new SessionStore(app.get()).memberId());
    }

    @Test
    public void twoStepMemberIsAskedForTheCode() throws Exception {
        signIn("boris@team.example", "boris-pass-2");
        assertShows("Введите код из приложения-аутентификатора или резервный код.");
        // A malformed code is refused before the right one is tried.
        type("Код двухэтапной проверки", "abcdef");
        tap("login-submit");
        assertShows("Неверный код двухэтапной проверки");
        // The right code is computed by ApiServer.totp from the member's secret and the current
        // time, so it matches what the server expects at test time.
        type("Код двухэтапной проверки", ApiServer.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis()));
        tap("login-submit");
        assertShows("Диалоги · 4");
    }

    @Test
    public void emptyFieldAndWrongPasswordEachSaySo() throws Exception {
        // signIn reuses the same activity here, so the second attempt types over the first on one
        // form.
        signIn("anna@team.example", "");
        assertShows("Укажите почту и пароль");
        signIn("anna@team.example", "wrong");
        assertShows("Неверная почта или пароль");
        assertFalse(new SessionStore(app.get()).loadSession().isValid());
        assertTrue(shows("login-submit"));
    }
}
