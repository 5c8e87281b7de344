/*
 * Walks one conversation through its ⋯ menu actions and checks each change on the fake API's
 * conversation object, read live after every step, then opens the customer card and follows its
 * link to another conversation.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Job 9: the conversation's ⋯ actions: status changes, transfer, spam, priority, tags, customer card and history. */
public class ConversationActionsTest extends JobCase {

    /**
     * Opens the ⋯ menu and picks the labelled item; each action goes through the menu again.
     */
    private void action(String label) throws Exception {
        tap("⋯");
        tap(label);
    }

    @Test
    public void closeReopenWaitTransferPriorityTagsAndSpam() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Павел Зуев");
        JSONObject c4 = api.conversation("c4");
        action("Закрыть диалог");
        // A one-character reason is refused: the status stays open until a longer reason is
        // submitted.
        type("Причина закрытия", "x");
        tap("Закрыть");
        assertEquals("open", c4.getString("status"));
        type("Причина закрытия", "Доставка согласована");
        tap("Закрыть");
        assertEquals("closed", c4.getString("status"));
        assertShows("MAX · Закрыт");
        action("Открыть диалог");
        action("Ожидать клиента");
        assertEquals("waiting_customer", c4.getString("status"));
        action("Вернуть в работу");
        assertEquals("in_progress", c4.getString("status"));
        action("Передать в отдел");
        tap("Отдел продаж");
        type("Комментарий коллегам (необязательно)", "Нужна доставка");
        tap("Передать");
        assertShows("Передача в «Отдел продаж» · ожидает принятия");
        action("Приоритет");
        // Срочный is the third option and maps to "urgent" through
        // TicketChoiceListener.PRIORITIES.
        tap("Срочный");
        assertEquals("urgent", c4.getString("priority"));
        action("Метки");
        type("Метки через запятую", "опт, vip");
        tap("Сохранить");
        action("Со склада · добавить метку");
        // The quick-add tag is appended after the two typed tags, which are split on the comma and
        // trimmed, keeping their order.
        assertEquals("[\"опт\",\"vip\",\"Со склада\"]", c4.getJSONArray("tags").toString());
        action("Отметить как спам");
        tap("В спам");
        assertEquals("spam", c4.getString("status"));
    }

    @Test
    public void customerCardListsTheCustomersOtherConversations() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Ирина Смирнова");
        action("Карточка клиента");
        assertShows("Согласие получено");
        tap("Другие обращения клиента");
        tap("Закрыт");
        // Tapping the closed entry navigates to c6, shown by currentScreen and by its last
        // message.
        assertEquals("conversation:c6", app.get().currentScreen);
        assertShows("Спасибо, всё получила");
        assertTrue(shows("Telegram · Закрыт"));
    }
}
