/*
 * Covers three password flows from the screen. vera (m3) signs in with a temporary password and is
 * held on the forced screen, with no cancel and no inbox, until a valid change is saved. anna
 * tries a change from the profile with a wrong current password. The recovery link asks for
 * confirmation, then opens an https page outside the app.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the forced password change, the change from the profile, and the recovery link. */
public class PasswordTest extends JobCase {

    @Test
    public void memberWhoMustChangeIsHeldOnTheForcedScreenUntilDone() throws Exception {
        signIn("vera@team.example", "vera-temp-3");
        assertShows("Задайте постоянный пароль");
        assertTrue(!shows("Отмена") && !shows("Диалоги"));
        type("Текущий пароль", "vera-temp-3");
        // Four characters is below the five-character minimum, so the save is refused with a
        // toast.
        type("Новый пароль — от 5 символов", "abcd");
        type("Повторите новый пароль", "abcd");
        tap("Сохранить пароль");
        assertEquals("Проверьте длину пароля и повторный ввод", ShadowToast.getTextOfLatestToast());
        type("Новый пароль — от 5 символов", "vera-new-5");
        // The repeat doesn't match, so the screen stays on the forced change.
        type("Повторите новый пароль", "vera-new-6");
        tap("Сохранить пароль");
        assertShows("Задайте постоянный пароль");
        type("Повторите новый пароль", "vera-new-5");
        tap("Сохранить пароль");
        // Only after a matching repeat is the inbox reached, and the server then holds the new
        // password for m3.
        assertShows("Диалоги · 4");
        assertEquals("vera-new-5", api.user("m3").getString("password"));
    }

    @Test
    public void profileChangeChecksTheCurrentPassword() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Профиль");
        tap("Сменить пароль");
        assertShows("Смена пароля");
        type("Текущий пароль", "not-mine");
        type("Новый пароль — от 5 символов", "anna-new-2");
        type("Повторите новый пароль", "anna-new-2");
        tap("Сохранить пароль");
        // A wrong current password is refused, and the server's password for m1 stays unchanged.
        assertShows("Текущий пароль или код указан неверно");
        assertEquals("anna-pass-1", api.user("m1").getString("password"));
    }

    @Test
    public void recoveryAsksThenOpensTheAccountPage() throws Exception {
        launch();
        tap("Восстановить доступ");
        assertShows("Для восстановления пароля откроется защищённая страница аккаунта.");
        tap("Открыть");
        // Recovery goes out as an ACTION_VIEW intent to an https address, not to a screen inside
        // the app.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("https://"));
    }
}
