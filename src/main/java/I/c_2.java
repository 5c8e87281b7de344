package I;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The staff message channel "staff_messages_v1" that NativePushRegistrar creates and checks and
 * NativePushWorker posts to (R8 outlines of the app's channel calls). Messages alert with sound and
 * vibration and hide their text on the lock screen, as the worker's notifications ask.
 */
public abstract class c_2 {
    public static final String CHANNEL_ID = "staff_messages_v1";

    public static NotificationChannel y() {
        return new NotificationChannel(CHANNEL_ID, "Сообщения клиентов", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void B(NotificationChannel channel) {
        channel.setDescription("Новые сообщения в диалогах");
    }

    public static void C(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void D(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    /** Null while the channel has not been created. */
    public static NotificationChannel z(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }
}
