/*
 * Manages this device's native push registration. Its state lives in the "native_push" preferences
 * (installationId, operation, enabled, subscriptionId, memberId, generation), and LOCK serialises
 * edits and identity checks. subscribe captures the member, session generation and operation
 * token, fetches a messaging token, posts it to the server, and calls checkIdentity again after
 * each slow step. clearRegistration replaces the operation token and sets enabled to false, so any
 * subscribe still in flight fails its next check with 409 instead of storing a stale subscription.
 */
package app.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calvinor.app.NativePushWorker;

public abstract class NativePushRegistrar {
    private static final String PREFS = "native_push";
    private static final String WORK_TAG = "native-push";
    /**
     * Held by clearRegistration and around subscribe's checks and writes, so a clear cannot land
     * between a check and the write it guards.
     */
    public static final Object LOCK = new Object(), lock = LOCK;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static String getStatusMessage(Context context) {
        // The checks run in this order and the first failing one picks the message. When all pass,
        // the status says the server registration is still being checked.
        if (FirebaseApp.getApps(context).isEmpty()) {
            return "Push ещё не настроены для этой сборки";
        }
        if (!areNotificationsAllowed(context)) {
            return "Android запрещает уведомления. Включите их в настройках приложения.";
        }
        if (!getPrefs(context).getBoolean("enabled", false)) {
            return "Уведомления на этом телефоне выключены";
        }
        return "Проверяем регистрацию телефона на сервере…";
    }

    public static void clearRegistration(Context context) {
        synchronized (LOCK) {
            String installationId = getPrefs(context).getString("installationId", "");
            // installationId survives the clear, so the device keeps the same installation ID. The
            // fresh random operation invalidates every identity captured earlier, and commit
            // writes synchronously, so the change is visible before the lock is released.
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .clear()
                    .putString("installationId", installationId)
                    .putString("operation", UUID.randomUUID().toString())
                    .putBoolean("enabled", false)
                    .commit();
            NotificationManagerCompat.from(context).cancelAll();
            // WORK_TAG is the tag enqueueWorker attaches to every request it queues.
            WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG);
            // Skipped when the configuration value is empty, the same condition under which
            // subscribe throws 503.
            if (!FirebaseApp.getApps(context).isEmpty()) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            }
        }
    }

    public static void checkIdentity(Context context, String memberId, String generation, String operation) throws ApiException {
        SessionStore accountStore = new SessionStore(context);
        // Any one mismatch throws: an empty member ID, a changed session generation or member, an
        // operation token replaced by clearRegistration, or enabled now false. Example: a clear
        // between capture and check changes the operation from "A" to a new UUID, so the
        // comparison fails.
        if (memberId.isEmpty() || !generation.equals(accountStore.loadSession().generation) || !memberId.equals(accountStore.memberId()) || !operation.equals(getOperation(context)) || !getPrefs(context).getBoolean("enabled", false)) {
            throw new ApiException(409, "STAFF_IDENTITY_CHANGED", "Вход или настройки уведомлений изменились.");
        }
    }

    public static void subscribe(Context context, ApiClient api) throws InterruptedException, ExecutionException, TimeoutException, ApiException, JSONException {
        if (FirebaseApp.getApps(context).isEmpty()) throw new ApiException(503, "FIREBASE_CONFIG", "Системные уведомления ещё не настроены.");
        if (!areNotificationsAllowed(context)) throw new ApiException(403, "PUSH_PERMISSION", "Разрешите уведомления в настройках Android.");
        // Identity is captured once here, and every later check compares against these values
        // rather than fresh reads.
        SessionStore accountStore = new SessionStore(context);
        String memberId = accountStore.memberId();
        String generation = accountStore.loadSession().generation;
        String operation = getOperation(context);
        String installationId;
        synchronized (LOCK) {
            checkIdentity(context, memberId, generation, operation);
            // Created lazily under the lock, so two concurrent calls cannot store different IDs;
            // once stored, clearRegistration keeps it.
            installationId = getPrefs(context).getString("installationId", "");
            if (installationId.isEmpty()) {
                installationId = UUID.randomUUID().toString();
                getPrefs(context).edit().putString("installationId", installationId).commit();
            }
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }
        // Request the FCM registration token and wait up to 30 seconds for it.
        String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 30L, TimeUnit.SECONDS);
        // Waiting for the token can take up to 30 seconds, so identity is checked again before
        // anything is sent to the server.
        checkIdentity(context, memberId, generation, operation);
        JSONObject subscription = api.requestJson("POST", "/api/notifications/native-push", UiUtils.jsonOf("action", "subscribe", "installationId", installationId, "token", token), memberId);
        try {
            synchronized (LOCK) {
                // Checked again under the lock after the network call, and the server's userId
                // must equal the captured member. Preferences are only written for the account
                // that made the request.
                checkIdentity(context, memberId, generation, operation);
                if (!memberId.equals(subscription.optString("userId"))) {
                    throw new ApiException(409, "STAFF_IDENTITY_CHANGED", "Вход или настройки уведомлений изменились.");
                }
                // getString throws JSONException if the response has no id; the catch below does
                // not handle it, so it propagates to the caller.
                getPrefs(context).edit()
                        .putString("subscriptionId", subscription.getString("id"))
                        .putString("memberId", memberId)
                        .putString("generation", generation)
                        .commit();
            }
        } catch (ApiException e) {
            // Reached only on an identity failure. If notifications were switched off meanwhile
            // but the same account is still signed in, the subscription just created is sent a
            // best-effort disable, and the original error is rethrown either way.
            if (!getPrefs(context).getBoolean("enabled", false)
                    && generation.equals(accountStore.loadSession().generation)
                    && memberId.equals(accountStore.memberId())) {
                try {
                    api.requestJson("POST", "/api/notifications/native-push", UiUtils.jsonOf("action", "disable", "id", subscription.getString("id")), memberId);
                } catch (Exception ignored) {}
            }
            throw e;
        }
    }

    public static boolean areNotificationsAllowed(Context context) {
        // Below API 33 no runtime permission is checked. The areNotificationsEnabled call must
        // return true, and from API 26 the channel staff_messages_v1 must
        // be missing or have an importance other than IMPORTANCE_NONE.
        return (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled() && (Build.VERSION.SDK_INT < 26
                || context.getSystemService(NotificationManager.class).getNotificationChannel("staff_messages_v1") == null
                || context.getSystemService(NotificationManager.class).getNotificationChannel("staff_messages_v1").getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Always uses the application context, so every caller reads the same preferences file
     * whatever Context it passes.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getOperation(Context context) {
        return getPrefs(context).getString("operation", "");
    }

    public static void ensureChannel(Context context) {
        // NotificationChannel exists only from API 26, so older versions return without doing
        // anything.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel("staff_messages_v1", "Сообщения клиентов", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Новые сообщения в диалогах");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static void enqueueWorker(Context context, Data input, String unique) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NativePushWorker.class)
                .setInputData(input)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(WORK_TAG);
        // Backoff delay is clamped to the range of 10 seconds to 5 hours.
        long backoffMillis = TimeUnit.SECONDS.toMillis(10L);
        if (backoffMillis < 10000L) {
            backoffMillis = 10000L;
        } else if (backoffMillis > 18000000L) {
            backoffMillis = 18000000L;
        }
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffMillis, TimeUnit.MILLISECONDS)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        String uniqueName = "native-push-".concat(unique);
        // Example: unique "token" is queued as "native-push-token" and replaces a queued one; any
        // other key, such as "x", is queued as "native-push-x" and keeps a queued one.
        ExistingWorkPolicy policy = "token".equals(unique) ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP;
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueName, policy, builder.build());
    }

    /** The worker's "sync" mode: registers this device again for the stored identity. */
    public static void syncRegistration(Context context, ApiClient api) throws InterruptedException, ExecutionException, TimeoutException, ApiException, JSONException {
        subscribe(context, api);
    }
}
