/*
 * Works the team tab: the room list's counts, paging back in room r1 and its read mark on the
 * server, sending, rejecting and accepting handoffs, and the room form for creating and renaming a
 * room. The api server's rooms, handoffs and conversations are read after each step to check what
 * the screen caused.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Job 10: team rooms: the list, a room's messages and read mark, sending, older pages, room forms, handoffs. */
public class TeamTest extends JobCase {

    @Test
    public void roomsMessagesReadMarksAndHandoffs() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Команда");
        assertShows("3 участников · Новых: 1 · Передач: 1");
        tap("Отдел продаж");
        // Message seq 3 is only loaded after the older-page tap.
        assertFalse(app.get().roomScreen.messagesBySeq.containsKey(3L));
        tap("Предыдущие сообщения");
        assertTrue(app.get().roomScreen.messagesBySeq.containsKey(3L));
        // Opening the room moves m1's read mark to the room's latest seq.
        assertEquals(api.room("r1").getLong("seq"), api.readMark("r1", "m1"));
        type("internal-composer", "Привет, коллеги");
        tap("Отправить");
        List<JSONObject> sent = api.roomMessagesOf("r1");
        assertEquals("Привет, коллеги", sent.get(sent.size() - 1).getString("body"));
        // The field is cleared after a successful send.
        assertEquals("", app.get().roomScreen.messageField.getText().toString());
        // The first tap asks and the second confirms; only then does h2 become rejected.
        tap("Отклонить");
        tap("Отклонить");
        assertEquals("rejected", api.handoff("h2").getString("status"));
        tap("‹");
        tap("Сервисный отдел");
        // Accepting h1 moves conversation c1 to group g2 and opens it.
        tap("Принять");
        assertEquals("accepted", api.handoff("h1").getString("status"));
        assertEquals("conversation:c1", app.get().currentScreen);
        assertEquals("g2", api.conversation("c1").getString("groupId"));
    }

    @Test
    public void createAndEditARoom() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Команда");
        tap("+");
        // An empty name is refused with the length rule, and the create form stays open.
        tap("Сохранить");
        assertShows("Название — от 1 до 80 символов");
        assertTrue(app.get().roomScreen != null && shows("Создать группу"));
        type("Название группы", "Закупки");
        tap("Борис Ким");
        tap("Сохранить");
        assertShows("Закупки");
        JSONObject room = api.room(app.get().roomScreen.roomId);
        // The creator m1 and the picked member m2 make up the member list.
        assertEquals("[\"m1\",\"m2\"]", room.getJSONArray("memberIds").toString());
        tap("⋯");
        type("Название группы", "Закупки и склад");
        tap("Сохранить");
        // room was fetched before the rename yet shows the new name, so api.room returns the
        // server's live object. Saving leaves version at 2.
        assertEquals("Закупки и склад", room.getString("name"));
        assertEquals(2, room.getInt("version"));
    }
}
