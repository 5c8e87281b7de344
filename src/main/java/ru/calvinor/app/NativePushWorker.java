/*
 * Runs one background job that either re-syncs push registration or shows one chat notification
 * after the server confirms a delivery. doWork() exits early when the job is stopped, push is
 * disabled in the shared prefs, or notifications are not allowed. In "sync" mode it hands off to
 * NativePushRegistrar.syncRegistration. Otherwise it reads the delivery fields from the input
 * data, checks them against the server's native-delivery answer and the stored subscription, and
 * builds the notification. Under NativePushRegistrar.lock it then checks the state again and
 * writes a "shown:" marker so an id that already has a marker is not posted again.
 * getForegroundInfo() supplies a silent, ongoing notification for runs in the foreground.
 */
package ru.calvinor.app;


import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.chat.ApiClient;
import app.chat.ApiException;
import app.chat.SessionStore;
import app.chat.NativePushRegistrar;
import app.chat.UiUtils;

import org.json.JSONObject;

import androidx.work.ForegroundInfo;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class NativePushWorker extends Worker {

    public NativePushWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context appContext = getApplicationContext();
        SharedPreferences prefs = NativePushRegistrar.getPrefs(appContext);
        if (isStopped()
                || !prefs.getBoolean("enabled", false)
                || !NativePushRegistrar.areNotificationsAllowed(appContext)) return Result.success();
        ApiClient client = new ApiClient(appContext);
        if ("sync".equals(getInputData().getString("mode"))) {
            try {
                NativePushRegistrar.syncRegistration(appContext, client);
                return Result.success();
            } catch (ApiException error) {
                // Only status 0, 408, 429 and any status of 500 or more count as worth retrying;
                // for example, 503 leads to a retry while 404 ends the work as a success.
                boolean retry = error.statusCode == 0 || error.statusCode == 408 || error.statusCode == 429 || error.statusCode >= 500;
                // After eight attempts the work ends as a success, not a failure, so the work
                // manager stops rescheduling it.
                if (!retry || getRunAttemptCount() >= 8) return Result.success();
                return Result.retry();
            } catch (Exception ignored) {
                return getRunAttemptCount() < 8 ? Result.retry() : Result.success();
            }
        }
        String id = getInputData().getString("id");
        String memberId = getInputData().getString("userId");
        String subscriptionId = getInputData().getString("subscriptionId");
        long expiresAt;
        // A missing or non-numeric value makes parseLong throw, and the delivery is dropped
        // without a retry.
        try { expiresAt = Long.parseLong(getInputData().getString("expiresAt")); } catch (Exception ignored) {
            return Result.success();
        }
        SessionStore sessionStore = new SessionStore(appContext);
        // The session generation and the operation are read before the network call so the check
        // under the lock can tell whether either changed while the request was running.
        String generation = sessionStore.loadSession().generation;
        String operation = NativePushRegistrar.getOperation(appContext);
        if (id == null || memberId == null || subscriptionId == null
                || expiresAt <= System.currentTimeMillis()
                || !memberId.equals(sessionStore.memberId())) return Result.success();
        try {
            JSONObject body = client.getJson(
                    "/api/notifications/native-delivery?id=" + Uri.encode(id), memberId);
            // The server must mark the delivery valid, echo the same user and subscription, and
            // give an expiry still in the future.
            if (!body.optBoolean("valid") || !memberId.equals(body.optString("userId"))
                    || !subscriptionId.equals(body.optString("subscriptionId"))
                    || body.optLong("expiresAt") <= System.currentTimeMillis()) return Result.success();
            if (!subscriptionId.equals(prefs.getString("subscriptionId", ""))) {
                // A subscription that differs from the stored one is retried only on attempts 0
                // and 1, and only while more than 10 s remain before expiry, so there are at most
                // two retries.
                if (getRunAttemptCount() < 2 && expiresAt > System.currentTimeMillis() + 10_000L) return Result.retry();
                return Result.success();
            }
            // The per-id data URI keeps each delivery's intent distinct, so with request code 0
            // and FLAG_UPDATE_CURRENT one delivery does not overwrite another's extras.
            Intent open = new Intent(appContext, MainActivity.class)
                    .setData(Uri.parse("otvet-notification://delivery/" + Uri.encode(id)))
                    .putExtra("conversationId", UiUtils.optText("conversationId", body))
                    .putExtra("memberId", memberId)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent target = PendingIntent.getActivity(appContext, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "staff_messages_v1")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(body.optString("title", "Ответ есть"))
                    .setContentText(body.optString("body", "Новое уведомление"))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(
                            body.optString("body")))
                    .setContentIntent(target)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setTimeoutAfter(Math.max(1000L, Math.min(expiresAt,
                            body.optLong("expiresAt")) - System.currentTimeMillis()));
            synchronized (NativePushRegistrar.lock) {
                String shownKey = "shown:" + id;
                // Everything is checked again inside the lock because the prefs, the account or
                // the operation may have changed during the network call; an existing "shown:"
                // marker means this id was already posted.
                if (isStopped() || Math.min(expiresAt, body.optLong("expiresAt")) <= System.currentTimeMillis()
                        || !prefs.getBoolean("enabled", false) || !operation.equals(NativePushRegistrar.getOperation(appContext))
                        || !generation.equals(sessionStore.loadSession().generation) || !memberId.equals(sessionStore.memberId())
                        || !subscriptionId.equals(prefs.getString("subscriptionId", ""))
                        || !NativePushRegistrar.areNotificationsAllowed(appContext)
                        || prefs.contains(shownKey)) return Result.success();
                // From Android 13 on, posting needs the runtime POST_NOTIFICATIONS permission;
                // without it the work ends quietly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) return Result.success();
                try {
                    // The tag is the id, so notify() receives the pair (id, id.hashCode()) and a
                    // repeat of the same id replaces its notification.
                    NotificationManagerCompat.from(appContext).notify(id, id.hashCode(), builder.build());
                } catch (SecurityException ignored) { return Result.success(); }
                // Drop "shown" markers older than a day before recording this delivery
                SharedPreferences.Editor editor = prefs.edit();
                // The cutoff is 86,400,000 ms, which is one day.
                long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
                for (String key : prefs.getAll().keySet()) {
                    if (key.startsWith("shown:") && prefs.getLong(key, 0) < cutoff) editor.remove(key);
                }
                // commit() writes synchronously, so the marker is stored before the lock is
                // released.
                editor.putLong(shownKey, System.currentTimeMillis()).commit();
            }
            return Result.success();
        } catch (ApiException error) {
            boolean retry = error.statusCode == 0 || error.statusCode == 408 || error.statusCode == 429 || error.statusCode >= 500;
            // A transient error is retried only while more than 10 s remain before the input
            // expiry.
            boolean active = expiresAt > System.currentTimeMillis() + 10_000L;
            return retry && active ? Result.retry() : Result.success();
        } catch (Exception ignored) {
            // Any other exception is retried while more than 10 s remain; this path has no attempt
            // cap.
            return expiresAt > System.currentTimeMillis() + 10_000L ? Result.retry() : Result.success();
        }
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        // Notification channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("native_push_check_v1", "Проверка уведомлений", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            getApplicationContext().getSystemService(NotificationManager.class)
                    .createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(),
                "native_push_check_v1")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Ответ есть")
                .setContentText("Проверяем новое уведомление…")
                .setSilent(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // The foreground id is always 73001; from Android 10 on, the data-sync service type is
        // added.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new ForegroundInfo(73001, notification,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(73001, notification);
    }

}
