/*
 * Drives push from the profile screen and checks three places: the api server's subscription list,
 * the host's pending deliveries, and the notifications posted to NotificationManager. enablePush
 * taps the switch and answers the POST_NOTIFICATIONS request, and a refusal leaves no
 * subscription. Deliveries are taken with Host.deliverPushes or handed in with Host.deliver. This
 * lets tests repeat a delivery, change its id and userId, or send a bare deleted_messages message,
 * and then see which ones become notifications.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** Jobs 12 (push part) and 13: turning push on, off and testing it; deliveries becoming notifications. */
public class PushTest extends JobCase {

    /**
     * Read through Robolectric's NotificationManager shadow, which lists the notifications posted
     * and not cancelled.
     */
    private List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * answerPermission grants or refuses the pending request and returns the permission that was
     * asked for, which must be POST_NOTIFICATIONS. The result is then settled.
     */
    private void enablePush(boolean allow) throws Exception {
        tap("Профиль");
        tap("Включить Push");
        assertEquals("android.permission.POST_NOTIFICATIONS", Host.answerPermission(app.get(), allow));
        settle();
    }

    @Test
    public void deniedPermissionIsReported() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        enablePush(false);
        assertEquals("Уведомления выключены. Их можно включить в профиле.", ShadowToast.getTextOfLatestToast());
        assertShows("Android запрещает уведомления. Включите их в настройках приложения.");
        assertTrue(api.subscriptions().isEmpty());
    }

    @Test
    public void subscribeTestAndDisable() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        enablePush(true);
        assertShows("Системные уведомления включены. Телефон зарегистрирован на сервере.");
        assertEquals(1, api.subscriptions().size());
        tap("Проверить уведомление");
        // The test push yields exactly one delivery, and it is shown with its title once settled.
        assertEquals(1, Host.deliverPushes().size());
        settle();
        assertEquals("Проверка уведомлений", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        tap("Выключить Push на этом телефоне");
        assertTrue(api.subscriptions().isEmpty());
        // Turning push off removes the server subscription and clears the notifications already
        // shown.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void repeatedForeignAndDroppedDeliveries() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        enablePush(true);
        api.inbound("c1", "Спасибо");
        Map<String, String> delivery = Host.deliverPushes().get(0);
        settle();
        // The same delivery given a second time must still leave one notification.
        Host.deliver(delivery);
        settle();
        assertEquals(1, notifications().size());
        Map<String, String> foreign = new HashMap<>(delivery);
        // A different id and another member's userId: the delivery must be ignored, so the count
        // stays at 1.
        foreign.put("id", "other");
        foreign.put("userId", "m2");
        Host.deliver(foreign);
        settle();
        assertEquals(1, notifications().size());
        // The token is made stale on the server. A deleted_messages message must make the app
        // register again, leaving a token that starts with device-.
        api.subscriptions().get(0).put("token", "stale");
        Map<String, String> dropped = new HashMap<>();
        dropped.put("message_type", "deleted_messages");
        Host.deliver(dropped);
        settle();
        assertTrue(api.subscriptions().get(0).getString("token").startsWith("device-"));
    }

    @Test
    public void customerMessageArrivesOnceAndOpensItsConversation() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        enablePush(true);
        api.inbound("c4", "Когда привезёте?");
        assertEquals(1, Host.deliverPushes().size());
        settle();
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Павел Зуев", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Когда привезёте?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap is replayed by taking the PendingIntent's saved intent and handing it to the
        // activity, which must open conversation c4.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        app.newIntent(tapped);
        settle();
        assertEquals("conversation:c4", app.get().currentScreen);
    }
}
