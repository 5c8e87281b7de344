/*
 * Opens a message's menu by long-press and checks each action against the system clipboard and the
 * api server's messages of c1 and c2. A customer's message offers copy but not edit. The staff
 * reply at index 1 is edited and then deleted. A failed attachment's retry puts its status back to
 * queued.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Screen;

/** Job 8: a message's long-press menu (copy, edit, delete, reply) and the retry of a failed media download. */
public class MessageMenuTest extends JobCase {

    /**
     * The long-press goes through Screen without settling, so this settles to let the menu appear.
     */
    private void menu(String message) throws Exception {
        Screen.longTap(app.get(), message);
        settle();
    }

    @Test
    public void copyEditDeleteAndRetryMedia() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Ирина Смирнова");
        menu("Здравствуйте! Есть ли диван в наличии?");
        assertFalse("a customer's message can't be edited", shows("Редактировать"));
        tap("Копировать текст");
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("Здравствуйте! Есть ли диван в наличии?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu("Добрый день! Да, есть на складе.");
        tap("Редактировать");
        type("Текст сообщения", "Добрый день! Есть на складе в Москве.");
        tap("Сохранить");
        // The edited reply is the second message of c1, and the screen marks it as edited.
        assertEquals("Добрый день! Есть на складе в Москве.", api.messagesOf("c1").get(1).getString("body"));
        assertShows("изменено");
        menu("Добрый день! Есть на складе в Москве.");
        tap("Удалить сообщение");
        tap("Удалить");
        // Deletion keeps the message on the server with a positive deletedAt rather than removing
        // it, so index 1 still refers to the same message.
        assertTrue(api.messagesOf("c1").get(1).getLong("deletedAt") > 0);
        tap("‹");
        tap("Олег Соколов");
        tap("Повторить загрузку");
        // The third message of c2 carries the attachment. Retry sets its mediaStatus to queued,
        // and the screen shows it loading.
        assertEquals("queued", api.messagesOf("c2").get(2).getString("mediaStatus"));
        assertShows("Вложение загружается…");
    }
}
