/*
 * Checks that each event row opens its target. After a new customer message on c4, the customer's
 * row leads to conversation:c4 and the handoff row leads to room:r2. Back (‹) and a fresh tap on
 * the events tab come between the two.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: the events list, opening an event's conversation or room. */
public class EventsTest extends JobCase {

    @Test
    public void eventsOpenTheirConversationOrRoom() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        api.inbound("c4", "Жду ответа");
        tap("События");
        assertShows("Передача в «Сервисный отдел»");
        tap("Павел Зуев");
        assertEquals("conversation:c4", app.get().currentScreen);
        assertShows("Жду ответа");
        tap("‹");
        tap("События");
        tap("Передача в «Сервисный отдел»");
        assertEquals("room:r2", app.get().currentScreen);
    }
}
