package ru.calvinor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the workspace load after sign-in or a restart, then the inbox; a failed load offers a retry. */
public class WorkspaceTest extends JobCase {

    @Test
    public void restartLoadsTheWorkspaceAndRetriesAfterAFailure() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        assertShows("Диалоги · 4");
        app.pause().stop().destroy();
        api.offline(true);
        launch();
        assertShows("Нет связи с сервером. Проверьте интернет и повторите.");
        assertEquals("loading", app.get().currentScreen);
        api.offline(false);
        tap("Повторить");
        assertShows("Диалоги · 4");
        assertEquals("Анна Петрова", app.get().userData.getJSONObject("user").getString("name"));
    }
}
