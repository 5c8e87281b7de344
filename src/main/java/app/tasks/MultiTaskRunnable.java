/*
 * Dispatches image loading, image viewing, conversation reloading and chat API calls, each picked
 * by an integer id. Case 12 decodes a file and posts a new instance with id 13 to the activity's
 * UI thread, which shows the bitmap or an error. Case 11 downloads and decodes in the same way,
 * then posts a CommandRunner through runOnUiThread carrying the bitmap or null. Cases 15 to 17
 * pass work and result consumers to MainActivity's async helpers.
 */
package app.tasks;



import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;





import java.io.File;
import java.io.IOException;

import app.chat.ConversationsController;
import app.chat.ImageSlot;
import app.chat.ImageLoader;
import app.chat.ChatResultConsumer;
import app.chat.BackgroundCallable;
import app.chat.ApiCallable;
import app.chat.ApiCallTask;
import app.chat.PushStatusConsumer;
import app.chat.ZoomImageView;

import androidx.appcompat.widget.AppCompatEditText;



import org.json.JSONObject;



import ru.calvinor.app.ImageActivity;
import ru.calvinor.app.MainActivity;
import app.background.CommandRunner;





/**
 * Runs one of several unrelated jobs chosen by taskId. The runtime types of target and arg depend
 * on taskId, and a mismatch throws ClassCastException. Ids 11 to 17 are the app's jobs; any other
 * id does nothing.
 */
public final class MultiTaskRunnable implements Runnable {
    public final int taskId;
    public final Object target;
    public final Object arg;
    public MultiTaskRunnable(int taskId, Object target, Object arg) {
        this.taskId = taskId;
        this.target = target;
        this.arg = arg;
    }
    @Override
    public final void run() {
        switch (this.taskId) {
            case 11:
                ImageLoader imageLoader = (ImageLoader) this.target;
                ImageSlot imageSlot = (ImageSlot) this.arg;
                File file = null;
                // Both start as null, so a cancelled or failed load still reaches the UI callback
                // with a null bitmap.
                Bitmap loadedBitmap = null;
                // The downloaded temporary file is always removed once decoding is done
                try {
                    // Cancellation only skips the download; the CommandRunner below is still
                    // posted.
                    if (!imageLoader.cancelled) {
                        file = imageLoader.activity.authController.downloadFile(imageSlot.key, imageSlot.placeholderText);
                        loadedBitmap = ImageLoader.decodeScaled(file);
                    }
                } catch (IOException | RuntimeException ignored) {
                } finally {
                    if (file != null) {
                        file.delete();
                    }
                }
                // The CommandRunner gets mode 3 together with the slot and the bitmap, which may
                // be null.
                imageLoader.activity.runOnUiThread(new CommandRunner(imageLoader, imageSlot, loadedBitmap, 3));
                return;
            case 12:
                Bitmap decoded;
                ImageActivity imageActivity = (ImageActivity) this.target;
                File imageFile = (File) this.arg;
                try {
                    decoded = ImageActivity.decodeSampledBitmap(imageFile);
                } catch (IOException | RuntimeException ignored) {
                    // A null result is what case 13 takes as failure and turns into the error
                    // state.
                    decoded = null;
                }
                // Decoding and display are split, so the view changes run through runOnUiThread.
                imageActivity.runOnUiThread(new MultiTaskRunnable(13, imageActivity, decoded));
                return;
            case 13:
                ImageActivity imageActivity2 = (ImageActivity) this.target;
                Bitmap bitmap = (Bitmap) this.arg;
                // The bitmap is applied only while the activity is still alive and its session is
                // valid. Otherwise the bitmap is recycled and the activity is finished, unless it
                // is already destroyed.
                if (!imageActivity2.destroyed && !imageActivity2.isFinishing() && imageActivity2.isSessionValid()) {
                    if (bitmap == null) {
                        imageActivity2.progressBar.setVisibility(View.GONE);
                        // The zoom and fit buttons are disabled below, so no zoom control acts on
                        // an image that is absent.
                        imageActivity2.errorView.setText("Не удалось открыть изображение этого формата.");
                        imageActivity2.errorView.setVisibility(View.VISIBLE);
                        imageActivity2.zoomInButton.setEnabled(false);
                        imageActivity2.zoomOutButton.setEnabled(false);
                        imageActivity2.fitButton.setEnabled(false);
                        return;
                    }
                    imageActivity2.bitmap = bitmap;
                    ZoomImageView zoomImageView = imageActivity2.imageView;
                    // The bitmap's size is stored on the view before the bitmap is set and before
                    // fitToScreen runs.
                    zoomImageView.imageWidth = bitmap.getWidth();
                    zoomImageView.imageHeight = bitmap.getHeight();
                    zoomImageView.setImageBitmap(bitmap);
                    zoomImageView.fitToScreen();
                    imageActivity2.progressBar.setVisibility(View.GONE);
                    imageActivity2.zoomInButton.setEnabled(true);
                    imageActivity2.zoomOutButton.setEnabled(true);
                    imageActivity2.fitButton.setEnabled(true);
                    return;
                }
                if (bitmap != null) {
                    // No view will hold this bitmap, so recycling it frees its pixel memory right
                    // away.
                    bitmap.recycle();
                }
                if (!imageActivity2.destroyed) {
                    imageActivity2.finish();
                    return;
                }
                return;
            case 14:
                ConversationsController conversationList = (ConversationsController) this.target;
                // Only the first element of the String array is read; an empty array throws
                // ArrayIndexOutOfBoundsException.
                conversationList.channel = ((String[]) this.arg)[0];
                conversationList.requestSeq++;
                conversationList.loading = false;
                // The loading flag, page size and request counter are reset before a full reload
                // with false.
                conversationList.pageSize = 50;
                conversationList.loadConversations(false);
                return;
            case 15:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.runAsync(new BackgroundCallable(3, mainActivity, (AppCompatEditText) this.arg), new ChatResultConsumer(mainActivity, 4));
                return;
            case 16:
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.runAsync(new ApiCallable(mainActivity2, (JSONObject) this.arg, 1), new ChatResultConsumer(mainActivity2, 6));
                return;
            case 17:
                MainActivity mainActivity3 = (MainActivity) this.target;
                // The same TextView goes to two PushStatusConsumers, one with mode 0 and one with
                // mode 1.
                mainActivity3.runAsyncWithHandlers(new ApiCallTask(mainActivity3, 3), new PushStatusConsumer(mainActivity3, (TextView) this.arg, 0), new PushStatusConsumer(mainActivity3, (TextView) this.arg, 1));
                return;
        }
    }
}
