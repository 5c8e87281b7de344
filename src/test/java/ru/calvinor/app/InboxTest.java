/*
 * Checks the inbox through visible text and inboxScreen.items. It covers a name search, the
 * channel chips, a refresh after a new server message, opening a row, and the resolved filter with
 * its paging and reset.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 5: the inbox list, its search, channel chips, filters and their reset, refresh and paging. */
public class InboxTest extends JobCase {

    @Test
    public void searchChipsFiltersAndOpeningARow() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        assertShows("TG 1");
        assertShows("Нужен ответ");
        // A lower-case query must still match, leaving the count at 1 and hiding the other rows.
        type("conversation-search", "олег");
        settle();
        assertShows("Диалоги · 1");
        assertFalse(shows("Павел Зуев"));
        type("conversation-search", "");
        settle();
        // The search is cleared first so that the chip alone narrows the list.
        tap("MAX 1");
        assertShows("Павел Зуев");
        assertFalse(shows("Олег Соколов"));
        tap("Все 4");
        api.inbound("c2", "Уже починил сам");
        tap("↻");
        assertShows("Уже починил сам");
        tap("Олег Соколов");
        assertEquals("conversation:c2", app.get().currentScreen);
    }

    @Test
    public void closedQueuePagesAndResetReturnsToActive() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Фильтры");
        tap("Вопрос решён");
        tap("Применить");
        assertShows("Решённые · 57");
        // 57 resolved conversations arrive in pages: 50 at first, then load-more adds the last 7
        // and its button disappears.
        assertEquals(50, app.get().inboxScreen.items.size());
        tap("Загрузить ещё");
        assertEquals(57, app.get().inboxScreen.items.size());
        assertFalse(shows("Загрузить ещё"));
        tap("Фильтры");
        // Reset must return to the active queue of 4 conversations.
        tap("Сбросить");
        assertShows("Диалоги · 4");
        type("conversation-search", "нет такого клиента");
        settle();
        // A search that matches nothing shows the empty-filter text instead of an empty list.
        assertShows("По выбранным фильтрам диалогов нет");
    }
}
