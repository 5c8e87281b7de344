package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The silent channel "native_push_check_v1" of NativePushWorker's foreground notification while it
 * checks a delivery (R8 outlines of the worker's channel calls).
 */
public abstract class ChannelHelper {

    public static NotificationChannel create() {
        return new NotificationChannel("native_push_check_v1", "Проверка уведомлений", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configure(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    public static void finish(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
