/*
 * Drives the conversation screen through the JobCase helpers. Each test signs in, opens a
 * conversation by tapping the customer's name, acts on the screen, and then checks both what is
 * shown and what the api server stored for c1 or c8. The first test covers the header, an empty
 * send, a quoted reply, a note and polling. The second covers the older-messages page and the
 * draft that must survive going back to the inbox and reopening.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Job 6: a conversation's history with its header, older pages, replies, notes, quotes and the kept draft. */
public class ConversationTest extends JobCase {

    /**
     * Returns the final entry of api.messagesOf. The test below treats that entry as the message
     * just sent, and an empty list would throw IndexOutOfBoundsException.
     */
    private JSONObject last(String conversationId) {
        List<JSONObject> all = api.messagesOf(conversationId);
        return all.get(all.size() - 1);
    }

    @Test
    public void historyHeaderReplyNoteAndQuote() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Ирина Смирнова");
        assertShows("Сайт · В работе");
        assertShows("Передача в «Сервисный отдел» · ожидает принятия");
        assertShows("Когда можно забрать?");
        // Sends with nothing typed, and c1 must still hold exactly three messages afterwards.
        tap("conversation-send");
        assertEquals(3, api.messagesOf("c1").size());
        // The long-press goes through Screen directly rather than the tap helper, so settle is
        // called by hand to let the menu appear before its item is tapped.
        standin.Screen.longTap(app.get(), "Когда можно забрать?");
        settle();
        tap("Ответить с цитатой");
        type("conversation-composer", "Завтра с 10:00");
        tap("conversation-send");
        assertEquals("Завтра с 10:00", last("c1").getString("body"));
        // The quoted customer message is c1-m3, so the stored reply must point at it through
        // replyToId.
        assertEquals("c1-m3", last("c1").getString("replyToId"));
        assertEquals("outbound", last("c1").getString("direction"));
        tap("Заметка");
        type("conversation-composer", "Позвонить клиенту");
        tap("conversation-send");
        assertEquals("note", last("c1").getString("direction"));
        // api.inbound adds the customer's message on the server only. The screen sees it once
        // polling has started and the looper has settled.
        api.inbound("c1", "Хорошо, приеду");
        app.get().conversationScreen.startPolling();
        settle();
        assertShows("Хорошо, приеду");
    }

    @Test
    public void olderPageAndDraftKeptAcrossReopening() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Геннадий Долгов");
        // c8-m5 is outside the first page loaded on opening. Only the older-page tap brings it
        // into messagesById.
        assertFalse(app.get().conversationScreen.messagesById.containsKey("c8-m5"));
        tap("Показать предыдущие сообщения");
        assertTrue(app.get().conversationScreen.messagesById.containsKey("c8-m5"));
        assertShows("c8-m5");
        type("conversation-composer", "Черновик ответа");
        // Back must return to the inbox while keeping the composer text, so that reopening the
        // same row restores it.
        app.get().getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals("inbox", app.get().currentScreen);
        tap("Геннадий Долгов");
        assertEquals("Черновик ответа", app.get().conversationScreen.composerField.getText().toString());
    }
}
