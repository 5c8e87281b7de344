/*
 * Changes the session from outside, either by ending it through a second login or by flagging a
 * password change on the server. Each test then checks that the app's next request takes over from
 * the current screen: back to sign-in with an invalid stored session, or on to the forced password
 * screen.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertFalse;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;

import app.chat.SessionStore;

/** Job 15: a session ended elsewhere, or a required password change, takes over from any screen. */
public class SessionEndTest extends JobCase {

    /**
     * Posts JSON with an Origin header. With no cookie, the call is treated as a login: it takes
     * the name=value part of the returned cookie and calls itself once more with that cookie to
     * revoke every other session, including the app's. The nested call has a cookie, so it does
     * not recurse further.
     */
    private void post(String path, String json, String cookie) throws Exception {
        Request.Builder request = new Request.Builder().url("https://api.example" + path).header("Origin", "https://api.example")
                .post(RequestBody.create(json, MediaType.get("application/json")));
        if (cookie != null) request.header("Cookie", cookie);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            if (cookie == null) post("/api/auth/sessions", "{\"action\":\"revoke_others\"}", response.header("Set-Cookie").split(";")[0]);
        }
    }

    @Test
    public void sessionEndedElsewhereReturnsToSignIn() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Ирина Смирнова");
        post("/api/auth/login", "{\"email\":\"anna@team.example\",\"password\":\"anna-pass-1\"}", null);
        type("conversation-composer", "Ответ");
        // Sending is the first request after the revocation, and its refusal must lead back to
        // sign-in.
        tap("conversation-send");
        assertShows("Войдите снова: срок входа истёк или доступ изменён.");
        assertShows("login-email");
        assertFalse(new SessionStore(app.get()).loadSession().isValid());
    }

    @Test
    public void requiredPasswordChangeOpensTheForcedScreen() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        api.user("m1").put("mustChange", true);
        // mustChange is set on the server after sign-in, and opening the team tab is enough for
        // the forced screen to appear.
        tap("Команда");
        assertShows("Задайте постоянный пароль");
    }
}
