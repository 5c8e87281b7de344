/*
 * Ensures the notification channel, then, if no Firebase app exists yet, builds Firebase options
 * by hand from a JSON asset. It reads the whole asset into a string, finds the client entry whose
 * package name matches this app, and takes the app id, first API key, project number and project
 * id from it. Any exception along the way is caught and ignored, and the app then runs without
 * Firebase.
 */
package ru.calvinor.app;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.chat.NativePushRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Инициализирует Firebase из assets/firebase.json.
 */
public final class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the early return, so the channel is ensured even when Firebase is already
        // initialized.
        NativePushRegistrar.ensureChannel(this);
        if (!FirebaseApp.getApps(this).isEmpty()) return;
        try (InputStream input = getAssets().open("firebase.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            JSONObject projectInfo = root.getJSONObject("project_info");
            JSONArray clients = root.getJSONArray("client");
            JSONObject selected = null;
            String packageName = getPackageName();
            // The loop does not stop at a match, so if several clients share the package name the
            // last one is used.
            for (int i = 0; i < clients.length(); i++) {
                JSONObject client = clients.getJSONObject(i);
                String packageInClient = client.getJSONObject("client_info").getJSONObject("android_client_info").getString("package_name");
                if (packageName.equals(packageInClient)) {
                    selected = client;
                }
            }
            if (selected == null) throw new IllegalArgumentException("Firebase app is missing");
            String appId = selected.getJSONObject("client_info").getString("mobilesdk_app_id");
            com.google.android.gms.common.internal.Preconditions.checkNotEmpty(appId, "ApplicationId must be set.");
            // Only the first entry of the api_key array is read.
            String apiKey = selected.getJSONArray("api_key").getJSONObject(0).getString("current_key");
            com.google.android.gms.common.internal.Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.");
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setApiKey(apiKey)
                    .setGcmSenderId(projectInfo.getString("project_number"))
                    .setProjectId(projectInfo.getString("project_id"))
                    .build());
        } catch (Exception ignored) {
        }
    }
}
