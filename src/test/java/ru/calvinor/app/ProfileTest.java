/*
 * Works the profile screen while also talking to the server directly over OkHttp as a second
 * device. The first test signs the same member in elsewhere, then checks that a rename reaches the
 * server and that ending the other sessions turns that cookie's bootstrap from 200 into 401, while
 * this phone's session stays valid. The sign-out tests check that cached attachments, drafts and
 * the stored session are wiped, including when the expected member id holds non-ASCII letters.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;

import app.chat.SessionStore;

/** Job 12: the profile: rename, active sessions and ending the others, signing out. */
public class ProfileTest extends JobCase {

    /** The same member signs in on another phone. */
    private String otherPhone() throws Exception {
        // Logs in with an Origin header and keeps only the name=value part of Set-Cookie, dropping
        // the cookie's attributes, so it can be sent back as a Cookie header.
        Request login = new Request.Builder().url("https://api.example/api/auth/login").header("Origin", "https://api.example")
                .post(RequestBody.create("{\"email\":\"anna@team.example\",\"password\":\"anna-pass-1\"}", MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(login).execute()) {
            return response.header("Set-Cookie").split(";")[0];
        }
    }

    /**
     * Calls bootstrap with that cookie. The result is 200 while the session lives and 401 once it
     * has been ended.
     */
    private int statusWith(String cookie) throws Exception {
        Request bootstrap = new Request.Builder().url("https://api.example/api/bootstrap").header("Cookie", cookie).build();
        try (Response response = new OkHttpClient().newCall(bootstrap).execute()) {
            return response.code();
        }
    }

    @Test
    public void renameSessionsAndEndingTheOthers() throws Exception {
        String other = otherPhone();
        signIn("anna@team.example", "anna-pass-1");
        tap("Профиль");
        type("Имя", "Анна П.");
        tap("Сохранить имя");
        assertEquals("Анна П.", api.user("m1").getString("name"));
        tap("Активные входы");
        assertShows("этот телефон");
        tap("Завершить остальные");
        assertShows("Завершить ваши входы на всех других устройствах?");
        // This is checked before confirming, so the 401 below comes from the confirmation itself.
        assertEquals(200, statusWith(other));
        tap("Завершить");
        assertEquals(401, statusWith(other));
        assertTrue(new SessionStore(app.get()).loadSession().isValid());
    }

    @Test
    public void signOutAsksThenWipesLocalData() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Ирина Смирнова");
        type("conversation-composer", "черновик");
        tap("‹");
        // A file placed by hand in the cache's attachments folder, which sign-out must delete.
        File cached = new File(new File(app.get().getCacheDir(), "attachments"), "old.bin");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        tap("Профиль");
        tap("Выйти");
        assertShows("Выйти на этом телефоне?");
        tap("Выйти");
        assertShows("Вы вышли на этом телефоне.");
        assertShows("login-email");
        assertFalse(cached.exists());
        // Drafts live in the conversation-drafts preferences, which must be empty after sign-out.
        assertTrue(app.get().getSharedPreferences("conversation-drafts", 0).getAll().isEmpty());
        assertFalse(new SessionStore(app.get()).loadSession().isValid());
    }

    @Test
    public void signOutWithAMemberIdOutsideAsciiStillSignsOut() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Профиль");
        // A non-ASCII expected member id must not stop sign-out, which still ends with an invalid
        // stored session.
        app.get().authController.expectedMember = "анна";
        tap("Выйти");
        tap("Выйти");
        assertShows("Вы вышли на этом телефоне.");
        assertFalse(new SessionStore(app.get()).loadSession().isValid());
    }
}
