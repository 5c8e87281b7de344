/*
 * Static wrappers around notification-channel and job-constraint calls. Each one makes a single
 * platform call with its arguments passed through unchanged.
 */
package app.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;

public abstract class JobChannelHelper {
    public static NotificationChannel getChannel(NotificationManager nm) {
        return nm.getNotificationChannel("fcm_fallback_notification_channel");
    }
    /**
     * Uses the same channel ID that getChannel reads, at default importance. The channel can only
     * be looked up after a NotificationManager has registered it.
     */
    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel("fcm_fallback_notification_channel", name,
                NotificationManager.IMPORTANCE_DEFAULT);
    }
    public static void requireBatteryNotLow(JobInfo.Builder b, boolean req) {
        b.setRequiresBatteryNotLow(req);
    }
    public static void requireStorageNotLow(JobInfo.Builder b, boolean req) {
        b.setRequiresStorageNotLow(req);
    }
}
