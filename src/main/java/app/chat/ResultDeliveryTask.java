/*
 * Runs one of three steps chosen by mode. Each step acts only while the activity's navigation
 * token and the stored session generation still equal the values captured when the task was built.
 * Mode 0 calls a Callable and posts its JSON result or error back to the UI thread through
 * RetryTask. Mode 1 downloads a file and posts a new ResultDeliveryTask in mode 2, which then runs
 * on the UI thread and hands the file to the image screen or to another app.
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

import ru.calvinor.app.ImageActivity;
import ru.calvinor.app.MainActivity;

import app.net.retry.RetryTask;

public final class ResultDeliveryTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int navigationToken;
    public final String sessionGeneration;
    /**
     * payload, option and fallback change type with mode: a Callable and two Consumers for mode 0,
     * three strings (URL, file name, fallback name) for mode 1, and a File, MIME type and file
     * name for mode 2. A mismatched set fails with ClassCastException in run.
     */
    public final Object payload;
    public final Object option;
    public final Object fallback;

    public ResultDeliveryTask(MainActivity activity, int navigationToken, String sessionGeneration, Object payload, Object option, Object fallback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.navigationToken = navigationToken;
        this.sessionGeneration = sessionGeneration;
        this.payload = payload;
        this.option = option;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Callable callable = (Callable) this.payload;
                Consumer onSuccess = (Consumer) this.option;
                Consumer onError = (Consumer) this.fallback;
                // If the user has navigated away or the session generation changed since
                // construction, the call is skipped entirely and neither callback is ever invoked.
                if (navigationToken == activity.navigationToken && sessionGeneration.equals(new SessionStore(activity).loadSession().generation)) {
                    try {
                        JSONObject object = (JSONObject) callable.call();
                        // The result is cast to JSONObject inside the try, so a Callable that
                        // returns another type also ends up in the catch and reaches onError.
                        // Success uses RetryTask mode 2 and failure uses mode 3, both with the
                        // captured navigation token.
                        activity.runOnUiThread(new RetryTask(activity, navigationToken, onSuccess, object, 2));
                    } catch (Throwable e) {
                        activity.runOnUiThread(new RetryTask(activity, navigationToken, onError, e, 3));
                    }
                }
                break;
            }
            case 1: {
                String url = (String) this.payload;
                String fileName = (String) this.option;
                String fallbackName = (String) this.fallback;
                if (navigationToken == activity.navigationToken && sessionGeneration.equals(new SessionStore(activity).loadSession().generation)) {
                    try {
                        File file = activity.authController.downloadFile(url, fileName);
                        // The chained task swaps argument order. fallbackName becomes mode 2's
                        // option, which is read there as the MIME type. fileName becomes mode 2's
                        // fallback, which is read as the display name.
                        activity.runOnUiThread(new ResultDeliveryTask(activity, navigationToken, sessionGeneration, file, fallbackName, fileName, 2));
                    } catch (Throwable e) {
                        activity.runOnUiThread(new RetryTask(activity, navigationToken, sessionGeneration, e, 1));
                    }
                }
                break;
            }
            default: {
                // Opens the downloaded file while the session is still current, otherwise deletes it
                File downloaded = (File) this.payload;
                String mimeType = (String) this.option;
                String fileName = (String) this.fallback;
                // Unlike modes 0 and 1, this check also tests isDestroyed, because this step runs
                // later from the UI thread queue and the activity may have closed in the meantime.
                if (!activity.isDestroyed() && navigationToken == activity.navigationToken && sessionGeneration.equals(new SessionStore(activity).loadSession().generation)) {
                    // The authority is the package name plus ".files". It must match a
                    // FileProvider declared by the app, and the file must lie under a path that
                    // provider exposes, or getUriForFile throws.
                    Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", downloaded);
                    if (mimeType != null && mimeType.startsWith("image/")) {
                        // The read grant lets the receiver read the content URI. Images stay inside the app and carry the session generation
                        // as an extra.
                        activity.startActivity(new Intent(activity, ImageActivity.class).setData(fileUri).putExtra("imageName", fileName).putExtra("sessionGeneration", sessionGeneration).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } else {
                        // A null or empty MIME type falls back to application/octet-stream for the
                        // VIEW intent.
                        Intent opener = new Intent(Intent.ACTION_VIEW).setDataAndType(fileUri, mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            activity.startActivity(opener);
                        } catch (ActivityNotFoundException e) {
                            // When no app handles VIEW for this type, a SEND chooser offers the
                            // file as a stream instead. Here only a null type is replaced, so an
                            // empty type reaches setType as it is.
                            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mimeType == null ? "application/octet-stream" : mimeType).putExtra(Intent.EXTRA_STREAM, fileUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Открыть или сохранить файл"));
                        }
                    }
                } else {
                    downloaded.delete();
                }
                break;
            }
        }
    }
}
