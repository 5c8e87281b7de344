/*
 * STAND-IN for Firebase Cloud Messaging's FirebaseMessagingService. A delivery arrives as a
 * MESSAGING_EVENT intent whose extras are the data payload (as the host part sends it, and as the
 * real service's intent carries it); message_type "deleted_messages" reports dropped messages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if ("deleted_messages".equals(extras.getString("message_type"))) {
            onDeletedMessages();
        } else {
            onMessageReceived(new RemoteMessage(extras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
