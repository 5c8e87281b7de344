/*
 * Static wrappers for platform calls: looking up and creating the notification channel with id
 * "fcm_fallback_notification_channel" at default importance, and setting the battery-not-low and
 * storage-not-low requirements on a JobInfo.Builder.
 */
package app.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;

public abstract class NotificationChannels {
	public static NotificationChannel getChannel(NotificationManager manager) {
		return manager.getNotificationChannel("fcm_fallback_notification_channel");
	}

	/**
	 * Only builds the channel object; the system knows of it once it is passed to
	 * createNotificationChannel.
	 */
	public static NotificationChannel createChannel(String name) {
		return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
	}

	public static void setBatteryNotLow(JobInfo.Builder builder, boolean required) {
		builder.setRequiresBatteryNotLow(required);
	}

	public static void setStorageNotLow(JobInfo.Builder builder, boolean required) {
		builder.setRequiresStorageNotLow(required);
	}
}
