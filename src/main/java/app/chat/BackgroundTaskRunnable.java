/*
 * Runs one of three background or UI-thread jobs chosen by kind, and reads the untyped payload,
 * argument and extra fields differently for each. Kind 0 calls a Callable and posts its JSONObject
 * result or its error back to the UI thread through UiCallbackRunnable. Kind 1 downloads a file
 * into the cache and then posts a kind 2 instance of this class to the UI thread. Kind 2 opens
 * that file. Before any work, each kind checks that requestId still equals
 * activity.navigationGeneration and that sessionKey still equals the stored session's memberId, so
 * results for a screen the user has left, or for a different login, are dropped.
 */
package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;

import ui.UiCallbackRunnable;

import ru.calvinor.app.ImageActivity;
import ru.calvinor.app.MainActivity;

public final class BackgroundTaskRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int requestId;
    public final String sessionKey;
    /**
     * Cast per kind. For kind 0 these are the Callable, the success Consumer and the failure
     * Consumer. For kind 1 they are the URL, the original name and the MIME type. For kind 2 they
     * are the File, the MIME type and the original name, so argument and extra swap between kinds
     * 1 and 2.
     */
    public final Object payload;
    public final Object argument;
    public final Object extra;

    /**
     * kind comes last, so callers must match the payload types to the branch it selects, or the
     * casts in run() throw ClassCastException.
     */
    public BackgroundTaskRunnable(MainActivity mainActivity, int requestId, String sessionKey, Object payload, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.requestId = requestId;
        this.sessionKey = sessionKey;
        this.payload = payload;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                int requestId = this.requestId;
                String activeSessionKey = this.sessionKey;
                Callable job = (Callable) this.payload;
                Consumer success = (Consumer) this.argument;
                Consumer failure = (Consumer) this.extra;
                // Skip work that belongs to an outdated screen or session
                if (requestId != activity.navigationGeneration || !activeSessionKey.equals(new SessionStore(activity).loadSession().memberId)) {
                    return;
                }
                try {
                    // The cast sits inside the try, so a Callable that returns a non-JSONObject is
                    // routed to the failure consumer like any other error.
                    JSONObject result = (JSONObject) job.call();
                    activity.runOnUiThread(new UiCallbackRunnable(activity, requestId, success, result, 2));
                } catch (Throwable error) {
                    activity.runOnUiThread(new UiCallbackRunnable(activity, requestId, failure, error, 3));
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                int requestId = this.requestId;
                String activeSessionKey = this.sessionKey;
                String url = (String) this.payload;
                String originalName = (String) this.argument;
                String mimeType = (String) this.extra;
                // The same staleness check as kind 0, done before the download starts so that no
                // file is fetched for an abandoned request.
                if (requestId != activity.navigationGeneration || !activeSessionKey.equals(new SessionStore(activity).loadSession().memberId)) {
                    return;
                }
                try {
                    // The download runs on whichever thread calls run(); only the result hand-off
                    // below goes through runOnUiThread.
                    File downloadedFile = activity.session.cacheFile(url, originalName);
                    // The MIME type is passed as argument and the name as extra, which matches the
                    // order the kind 2 branch reads them in.
                    activity.runOnUiThread(new BackgroundTaskRunnable(activity, requestId, activeSessionKey, downloadedFile, mimeType, originalName, 2));
                } catch (Throwable error) {
                    activity.runOnUiThread(new androidx.activity.j_2(requestId, 4, activity, error));
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                int requestId = this.requestId;
                String activeSessionKey = this.sessionKey;
                File downloadedFile = (File) this.payload;
                String mimeType = (String) this.argument;
                String originalName = (String) this.extra;
                // The check is repeated on the UI thread, with isDestroyed added, because the
                // activity or session may have changed during the download; on any mismatch the
                // cached file is deleted rather than left behind.
                if (activity.isDestroyed() || requestId != activity.navigationGeneration || !activeSessionKey.equals(new SessionStore(activity).loadSession().memberId)) {
                    downloadedFile.delete();
                    return;
                }
                // The authority is the package name plus ".files"; FileProvider.getUriForFile
                // throws IllegalArgumentException unless a matching provider is declared and
                // covers this file's directory.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", downloadedFile);
                // For example, "image/png" opens in ImageActivity, which gets the original name
                // and the session key under the extra "sessionGeneration"; "application/pdf" falls
                // through to ACTION_VIEW.
                if (mimeType != null && mimeType.startsWith("image/")) {
                    activity.startActivity(new Intent(activity, ImageActivity.class)
                            .setData(uri).putExtra("imageName", originalName)
                            .putExtra("sessionGeneration", activeSessionKey)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    return;
                }
                // A null or empty MIME type becomes application/octet-stream, so the system still
                // tries to find a generic viewer.
                Intent viewFile = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // this type.
                    activity.startActivity(viewFile);
                } catch (ActivityNotFoundException missingViewer) {
                    // No viewer installed: offer to share the file instead
                    activity.startActivity(Intent.createChooser(
                            new Intent(Intent.ACTION_SEND)
                                    .setType(mimeType == null ? "application/octet-stream" : mimeType)
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            "Открыть или сохранить файл"));
                }
            }
        }
    }
}
