/*
 * Filters incoming push messages and hands the accepted ones to a background worker. Nothing
 * happens unless the enabled flag in the native_push preferences is set. A message must carry id,
 * userId, subscriptionId and expiresAt within length limits, name the member stored in the session
 * and not yet be expired. Those four fields are then copied into WorkManager Data and passed to
 * NativePushRegistrar.enqueueWorker with the message id.
 */
package ru.calvinor.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.work.Data;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.chat.NativePushRegistrar;
import app.chat.SessionStore;

public final class NativeMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!getApplicationContext().getSharedPreferences("native_push", MODE_PRIVATE).getBoolean("enabled", false)) return;

        Map<String, String> data = new HashMap<>(message.getData());
        String id = data.get("id");
        String userId = data.get("userId");
        String subscriptionId = data.get("subscriptionId");
        String expiresAt = data.get("expiresAt");
        if (id == null || id.isEmpty() || id.length() > 250
                || userId == null || userId.length() > 128
                || subscriptionId == null || subscriptionId.length() > 100
                || expiresAt == null || expiresAt.length() > 20) return;
        String currentUserId = new SessionStore(this).memberId();
        // A missing stored member id never equals userId, so the message is dropped.
        if (!userId.equals(currentUserId)) return;
        try {
            // expiresAt is read as epoch milliseconds; a value that is not a number drops the
            // message.
            if (Long.parseLong(expiresAt) <= System.currentTimeMillis()) return;
        } catch (NumberFormatException ignored) {
            return;
        }

        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", id);
        payload.put("userId", userId);
        payload.put("subscriptionId", subscriptionId);
        payload.put("expiresAt", expiresAt);
        Data pushPayload = new Data.Builder().putAll(payload).build();
        NativePushRegistrar.enqueueWorker(this, pushPayload, id);
    }

    /**
     * When pending messages were deleted before delivery, a sync-mode job is queued instead,
     * passing the fixed string token in place of a message id.
     */
    @Override public void onDeletedMessages() {
        if (!getApplicationContext().getSharedPreferences("native_push", MODE_PRIVATE).getBoolean("enabled", false)) return;
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("mode", "sync");
        Data pushPayload = new Data.Builder().putAll(payload).build();
        NativePushRegistrar.enqueueWorker(this, pushPayload, "token");
    }
}
