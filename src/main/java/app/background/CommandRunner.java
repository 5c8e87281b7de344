/*
 * Bundles a kind and up to three untyped objects into one Runnable for background and UI-thread
 * jobs: cancelling named work, scheduling transport events, loading an emoji font, finishing
 * thumbnail loads, opening links and files, completing futures and reporting finished work. run()
 * casts owner, argument and extra to the types the selected branch expects, so callers must pair
 * kind and objects correctly. Kind 3 is the UI-thread half of TaskRunner kind 11, which posts it
 * with the downloaded bitmap. The typed constructors fix the kind for their branch, and the
 * general one takes kind as its last parameter.
 */
package app.background;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import androidx.work.impl.WorkDatabase;

import backends.Backend;

import callbacks.LoadCallback;

import cct.CctBackend;

import app.chat.AccountStore;
import client.AttachmentLoader;
import app.chat.ConversationScreen;
import client.ImageEntry;
import app.chat.ResultDeliveryTask;

import fonts.FontRequests;

import functional.Producer;

import futures.Completer;
import futures.SafeFuture;

import guard.SyncGuard;

import lambdas.Lambda;

import messaging.MessageProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

import runtime.EmojiLoader;
import runtime.ScheduleCallback;
import runtime.TransportEvent;
import runtime.TransportRoute;

import scheduler.EventScheduler;
import scheduler.PersistEventTask;

import sql.SqlStatement;

import store.EventStore;

import tasks.TaskCompletion;

import work.CompletionListener;
import work.WorkManagerImpl;
import work.WorkProcessor;
import work.WorkToken;
import work.WorkerTarget;

import workdata.ProcessorHolder;
import workdata.WorkCanceller;
import workdata.WorkId;
import workdata.WorkSpecDao;

import workruntime.StartParams;
import workruntime.WorkLogger;

import workspecs.WorkSpecs;

/** Runs one of several small tasks; {@code kind} selects which one. */
public final class CommandRunner implements Runnable {
    /**
     * Chooses the branch in run(); any value outside 0 to 9 runs the default branch.
     */
    public final int kind;
    public final Object owner;
    public final Object argument;
    public final Object extra;

    /**
     * General form; kind comes last here, whereas TaskRunner's constructor takes it first.
     */
    public CommandRunner(Object owner, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
    }

    /**
     * Fixes kind 1; the pending callback is not stored, so only owner, route and event reach
     * run().
     */
    public CommandRunner(EventScheduler owner, TransportRoute argument, ScheduleCallback pending, TransportEvent extra) {
        this.kind = 1;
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

    /**
     * Fixes kind 8 and stores the producer in extra as a Lambda, which run() casts back to
     * Producer.
     */
    public CommandRunner(AtomicBoolean owner, Completer argument, Producer extra) {
        this.kind = 8;
        this.owner = owner;
        this.argument = argument;
        this.extra = (Lambda) extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WorkSpecDao dao = ((WorkDatabase) this.owner).u();
                dao.getClass();
                SqlStatement statement = SqlStatement.create(
                        "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)", 1);
                statement.bindString((String) this.argument, 1);
                WorkDatabase database = dao.database;
                database.b();
                Cursor query = database.m(statement);
                ArrayList arrayList;
                try {
                    arrayList = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        arrayList.add(query.getString(0));
                    }
                } finally {
                    query.close();
                    statement.release();
                }
                // Cancellation starts only after the cursor is closed; each id goes to the
                // WorkManagerImpl in extra.
                Iterator iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    WorkCanceller.cancel((WorkManagerImpl) this.extra, (String) iterator.next());
                }
                break;
            }
            case 1: {
                TransportRoute route = (TransportRoute) this.argument;
                String backendName = route.backendName;
                TransportEvent event = (TransportEvent) this.extra;
                EventScheduler scheduler = (EventScheduler) this.owner;
                scheduler.getClass();
                Logger logger = EventScheduler.LOGGER;
                try {
                    // Looks up the backend by the route's name; an unregistered name only logs a
                    // warning and drops the event.
                    Backend backend = scheduler.backends.get(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        // the exception is built but not passed on
                        new IllegalArgumentException(message);
                    } else {
                        // The event is decorated by the backend and then persisted through the
                        // guard's runCritical with a PersistEventTask.
                        TransportEvent decorated = ((CctBackend) backend).decorate(event);
                        SyncGuard syncGuard = scheduler.guard;
                        PersistEventTask persistTask = new PersistEventTask(scheduler, route, decorated, 0);
                        ((EventStore) syncGuard).runCritical(persistTask);
                    }
                } catch (Exception exception) {
                    // Every failure on this path is logged and swallowed, so the caller never sees
                    // an exception.
                    logger.warning("Error scheduling event " + exception.getMessage());
                }
                break;
            }
            case 2: {
                EmojiLoader loader = (EmojiLoader) this.owner;
                LoadCallback callback = (LoadCallback) this.argument;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;
                loader.getClass();
                try {
                    // A null config is turned into a RuntimeException so that it takes the same
                    // failure path as any other error.
                    androidx.emoji2.text.g_2 config = FontRequests.create(loader.context);
                    if (config != null) {
                        androidx.emoji2.text.p_2 fontLoader = (androidx.emoji2.text.p_2) (androidx.emoji2.text.i) config.b;
                        // Sets the loader's executor under its lock before a(...) is called with a
                        // callback wrapper holding the same executor.
                        synchronized (fontLoader.d) {
                            fontLoader.f = executor;
                        }
                        ((androidx.emoji2.text.i) config.b).a(new androidx.emoji2.text.k_2(callback, executor));
                    } else {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                } catch (Throwable throwable) {
                    // On any failure the callback is told, and the executor passed in is shut
                    // down.
                    callback.onFailed(throwable);
                    executor.shutdown();
                }
                break;
            }
            case 3: {
                AttachmentLoader loader = (AttachmentLoader) this.owner;
                ImageEntry imageEntry = (ImageEntry) this.argument;
                Bitmap bitmap = (Bitmap) this.extra;
                // Runs on the UI thread; the id is removed from loading first, so it no longer
                // counts as in flight, whatever the outcome.
                loader.loading.remove(imageEntry.fileId);
                // When the loader is released or no longer active, a delivered bitmap is recycled
                // and nothing else changes.
                if (loader.released || !loader.isActive.getAsBoolean()) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } else if (bitmap == null) {
                    // A null bitmap marks the id as failed and updates every entry that shares
                    // that file id; entries with a fixed label keep their text.
                    loader.failed.add(imageEntry.fileId);

                    for (ImageEntry imageThumb : (ArrayList<ImageEntry>) loader.entries) {
                        if (imageThumb.fileId.equals(imageEntry.fileId)) {
                            if (!imageThumb.labelFixed) {
                                imageThumb.label.setText("Открыть фото");
                            }
                            AttachmentLoader.showFailed(imageThumb);
                        }
                    }
                } else {
                    // A decoded bitmap is cached for the id but drawn only into entries whose
                    // image view is at least partly on screen, as reported by
                    // getGlobalVisibleRect.
                    loader.cache.put(imageEntry.fileId, bitmap);
                    for (ImageEntry imageThumb : (ArrayList<ImageEntry>) loader.entries) {
                        if (imageThumb.fileId.equals(imageEntry.fileId) && imageThumb.imageView.getGlobalVisibleRect(new Rect())) {
                            AttachmentLoader.showBitmap(imageThumb, bitmap);
                        }
                    }
                }
                break;
            }
            case 4: {
                ConversationScreen conversationScreen = (ConversationScreen) this.owner;
                conversationScreen.getClass();
                String ownerId = (String) this.argument;
                String productId = (String) this.extra;
                // Builds a web URI from ownerId and productId and asks the system to open it; when
                // no app handles the VIEW intent, a toast is shown instead of the exception
                // escaping.
                Uri uri = Uri.parse("https://vk.ru/market" + ownerId + "?w=product" + ownerId + "_" + productId);
                try {
                    conversationScreen.activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (ActivityNotFoundException ignored) {
                    conversationScreen.showToast("На телефоне не найдено приложение для открытия ссылки");
                }
                break;
            }
            case 5: {
                ConversationScreen conversationScreen = (ConversationScreen) this.owner;
                conversationScreen.getClass();
                JSONObject json = (JSONObject) this.extra;
                // The JSON id serves as the file name and its mime field as the content type, with
                // application/octet-stream passed as the fallback.
                String fileName = json.optString("id");
                String mimeType = ConversationScreen.readString(json, "mime", "application/octet-stream");
                MainActivity activity = conversationScreen.activity;
                String title = (String) this.argument;
                // Shows progress before queuing the download on the activity's executor with the
                // account id and the token loaded from AccountStore.
                activity.showProgress("Загружаем файл…");
                activity.executor.execute(new ResultDeliveryTask(activity, activity.accountId,
                        new AccountStore(activity).load().token,
                        fileName, title, mimeType, 1));
                break;
            }
            case 6: {
                Intent intent = (Intent) this.argument;
                TaskCompletion completion = (TaskCompletion) this.extra;
                MessageProcessor processor = (MessageProcessor) this.owner;
                processor.getClass();
                try {
                    processor.process(intent);
                } finally {
                    // The completion is set to null in finally, so waiters are released even if
                    // processing throws; the exception still propagates.
                    completion.setResult(null);
                }
                break;
            }
            case 7: {
                Completer completer = (Completer) this.argument;
                ThrowingAction action = (ThrowingAction) this.extra;
                AtomicBoolean stateHolder = (AtomicBoolean) this.owner;
                // Runs only while the flag is false: the action's success completes the completer
                // with null, and any Throwable becomes its exception. A true flag leaves the
                // completer untouched.
                if (!stateHolder.get()) {
                    try {
                        action.invoke();
                        completer.set(null);
                    } catch (Throwable throwable) {
                        completer.setException(throwable);
                    }
                }
                break;
            }
            case 8: {
                Completer completer = (Completer) this.argument;
                Lambda lambda = (Lambda) this.extra;
                AtomicBoolean stateHolder = (AtomicBoolean) this.owner;
                if (!stateHolder.get()) {
                    try {
                        // Same as kind 7, but the completer receives the producer's value.
                        completer.set(((Producer) lambda).produce());
                    } catch (Throwable throwable) {
                        completer.setException(throwable);
                    }
                }
                break;
            }
            case 9: {
                WorkProcessor processor = (WorkProcessor) this.owner;
                SafeFuture future = (SafeFuture) this.argument;
                WorkerTarget worker = (WorkerTarget) this.extra;
                processor.getClass();
                // Defaults to true, so an interrupted or failed future is treated as a request to
                // reschedule.
                boolean isReschedule = true;
                try {
                    isReschedule = (Boolean) future.delegate.get();
                } catch (InterruptedException | ExecutionException ignored) {
                }

                synchronized (processor.lock) {
                    WorkId workId = WorkSpecs.toWorkId(worker.spec);
                    String id = workId.id;
                    // Removes the worker only if it is still the one registered under this id, so
                    // a different worker that took the id in the meantime stays.
                    if (processor.findWorker(id) == worker) {
                        processor.removeWorker(id);
                    }
                    WorkLogger.get().debug(WorkProcessor.TAG, WorkProcessor.class.getSimpleName() + " " + id + " executed; reschedule = " + isReschedule);
                    // Every listener hears the outcome under the processor's lock, with the
                    // reschedule flag read from the future.
                    for (CompletionListener listener : (ArrayList<CompletionListener>) processor.listeners) {
                        listener.onExecuted(workId, isReschedule);
                    }
                }
                break;
            }
            default: {
                ((WorkProcessor) ((ProcessorHolder) this.owner).processor).startWork((WorkToken) this.argument, (StartParams) this.extra);
                break;
            }
        }
    }
}
