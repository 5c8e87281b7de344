/*
 * STAND-IN for Firebase Cloud Messaging's FirebaseMessaging (the real service needs Google's servers).
 * Only the members the app calls. The registration token is made on the device, kept in the app's
 * preferences, and handed back as a completed Task of the real play-services-tasks.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        prefs = context.getSharedPreferences("fcm_standin", Context.MODE_PRIVATE);
    }

    /** As the real one: needs the default FirebaseApp (IllegalStateException otherwise). */
    public static synchronized FirebaseMessaging getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.prefs != context.getSharedPreferences("fcm_standin", Context.MODE_PRIVATE)) {
            instance = new FirebaseMessaging(context);
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_init", enabled).commit();
    }

    public synchronized Task<String> getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder text = new StringBuilder("device-");
            for (byte b : bytes) text.append(String.format("%02x", b));
            token = text.toString();
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
