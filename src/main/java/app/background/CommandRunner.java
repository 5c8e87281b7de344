/*
 * Bundles a kind and up to three untyped objects into one Runnable for background and UI-thread
 * jobs: finishing thumbnail loads and opening links and files. run()
 * casts owner, argument and extra to the types the selected branch expects, so callers must pair
 * kind and objects correctly. Kind 3 is the UI-thread half of MultiTaskRunnable kind 11, which posts it
 * with the downloaded bitmap. The typed constructors fix the kind for their branch, and the
 * general one takes kind as its last parameter.
 */
package app.background;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;





import app.chat.SessionStore;
import app.chat.ImageLoader;
import app.chat.ConversationScreen;
import app.chat.ImageSlot;
import app.chat.ResultDeliveryTask;








import org.json.JSONObject;

import ru.calvinor.app.MainActivity;










/** Runs one of several small tasks; {@code kind} selects which one. */
public final class CommandRunner implements Runnable {
    /**
     * Chooses the branch in run(); any value other than 3 to 5 does nothing.
     */
    public final int kind;
    public final Object owner;
    public final Object argument;
    public final Object extra;

    /**
     * General form; kind comes last here, whereas MultiTaskRunnable's constructor takes it first.
     */
    public CommandRunner(Object owner, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
    }

    /**
     * Fixes kind 5; the JSON file description goes to extra and the title string to argument.
     */
    public CommandRunner(ConversationScreen owner, JSONObject extra, String argument) {
        this.kind = 5;
        this.owner = owner;
        this.extra = extra;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                ImageLoader loader = (ImageLoader) this.owner;
                ImageSlot imageEntry = (ImageSlot) this.argument;
                Bitmap bitmap = (Bitmap) this.extra;
                // Runs on the UI thread; the id is removed from loading first, so it no longer
                // counts as in flight, whatever the outcome.
                loader.loading.remove(imageEntry.key);
                // When the loader is released or no longer active, a delivered bitmap is recycled
                // and nothing else changes.
                if (loader.cancelled || !loader.canDraw.getAsBoolean()) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } else if (bitmap == null) {
                    // A null bitmap marks the id as failed and updates every entry that shares
                    // that file id; entries with a fixed label keep their text.
                    loader.failed.add(imageEntry.key);

                    for (ImageSlot imageThumb : loader.pending) {
                        if (imageThumb.key.equals(imageEntry.key)) {
                            if (!imageThumb.loaded) {
                                imageThumb.caption.setText("Открыть фото");
                            }
                            ImageLoader.showFailed(imageThumb);
                        }
                    }
                } else {
                    // A decoded bitmap is cached for the id but drawn only into entries whose
                    // image view is at least partly on screen, as reported by
                    // getGlobalVisibleRect.
                    loader.cache.put(imageEntry.key, bitmap);
                    for (ImageSlot imageThumb : loader.pending) {
                        if (imageThumb.key.equals(imageEntry.key) && imageThumb.image.getGlobalVisibleRect(new Rect())) {
                            ImageLoader.setBitmap(imageThumb, bitmap);
                        }
                    }
                }
                break;
            }
            case 4: {
                ConversationScreen conversationScreen = (ConversationScreen) this.owner;
                String ownerId = (String) this.argument;
                String productId = (String) this.extra;
                // Builds a web URI from ownerId and productId and asks the system to open it; when
                // no app handles the VIEW intent, a toast is shown instead of the exception
                // escaping.
                Uri uri = Uri.parse("https://vk.ru/market" + ownerId + "?w=product" + ownerId + "_" + productId);
                try {
                    conversationScreen.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                    conversationScreen.showToast("На телефоне не найдено приложение для открытия ссылки");
                }
                break;
            }
            case 5: {
                ConversationScreen conversationScreen = (ConversationScreen) this.owner;
                JSONObject json = (JSONObject) this.extra;
                // The JSON id serves as the file name and its mime field as the content type, with
                // application/octet-stream passed as the fallback.
                String fileName = json.optString("id");
                String mimeType = ConversationScreen.optStringOr(json, "mime", "application/octet-stream");
                MainActivity activity = conversationScreen.activity;
                String title = (String) this.argument;
                // Shows progress before queuing the download on the activity's executor with the
                // navigation token and the session generation loaded from SessionStore.
                activity.showToast("Загружаем файл…");
                activity.backgroundExecutor.execute(new ResultDeliveryTask(activity, activity.navigationToken,
                        new SessionStore(activity).loadSession().generation,
                        fileName, title, mimeType, 1));
                break;
            }
        }
    }
}
