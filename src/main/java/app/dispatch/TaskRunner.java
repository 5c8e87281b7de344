/*
 * Packs a kind number and two untyped slots, target and argument, so that one Runnable class can
 * serve about two dozen small jobs handed to executors, UI threads and callbacks. run() switches
 * on kind, casts the two slots to the types that branch expects, and does the job. A wrong pairing
 * of kind and objects fails with ClassCastException only at run time. Some branches chain: kind 12
 * decodes an image and posts a kind 13 runner to the UI thread, and kind 11 hands its result to a
 * CommandRunner of kind 3. Every kind outside 0 to 22 lands in the default branch.
 */
package app.dispatch;

import android.app.job.JobParameters;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Process;
import android.os.StrictMode;
import android.widget.TextView;

import androidx.activity.x_2;
import androidx.work.impl.WorkDatabase;

import app.chat.ApiCallTask;
import client.AttachmentLoader;
import app.chat.BackgroundCallable;
import app.chat.ChatResultConsumer;
import client.ImageEntry;
import client.JsonApiCall;
import app.chat.PushStatusConsumer;
import client.SearchLoader;
import app.chat.ZoomImageView;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import compat.HostActivity;

import components.DeferredProvider;
import components.ProviderSet;

import concurrent.TaskFuture;
import concurrent.ThreadConfig;

import constraints.StateListener;

import futures.ResolvableFuture;

import messaging.IntentHandler;
import messaging.TokenSource;

import pending.FutureHolder;

import providers.InstanceProvider;

import app.background.CommandRunner;
import runners.SerialExecutor;

import runtime.ScheduleCallback;

import sql.SqlStatement;

import support.ActionRequest;

import tasks.TaskCompletion;

import trackers.StateTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import ru.calvinor.app.ImageActivity;
import ru.calvinor.app.MainActivity;

import work.CompletionListener;
import work.WorkManagerImpl;
import work.WorkProcessor;
import work.WorkToken;

import workdata.WorkCanceller;
import workdata.WorkId;
import workdata.WorkSpecDao;

import workscheduling.DelayedScheduler;

/** Runs one of several small tasks; {@code kind} selects which one. */
public final class TaskRunner implements Runnable {
    /**
     * Selects the switch branch in run(); it is fixed at construction, so one instance always does
     * the same job.
     */
    public final int kind;
    /**
     * First object the chosen branch works on; its expected type depends on kind, for example a
     * WorkManagerImpl for kind 1 and a WorkDatabase for kind 2.
     */
    public final Object target;
    /**
     * Second object for the branch; for kind 2 this slot holds the WorkManagerImpl, while kind 1
     * keeps it in target, so the slot order is decided per kind.
     */
    public final Object argument;

    /**
     * Does no checking; a mismatch between kind and the object types only shows when run() casts
     * them.
     */
    public TaskRunner(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ((TypefaceCallback) this.target).onTypeface((Typeface) this.argument);
                break;
            }
            case 1: {
                WorkManagerImpl workManagerImpl = (WorkManagerImpl) this.target;
                UUID uuid = (UUID) this.argument;
                // Cancels the single work item whose id is the UUID's string form.
                WorkCanceller.cancel(workManagerImpl, uuid.toString());
                break;
            }
            case 2: {
                WorkDatabase workDatabase = (WorkDatabase) this.target;
                WorkSpecDao dao = workDatabase.u();
                // Throws NullPointerException here when u() returned null, before any query is
                // built.
                dao.getClass();
                // Selects the ids of work specs that carry the tag bound below and whose state is
                // none of 2, 3 or 5.
                SqlStatement statement = SqlStatement.create(
                        "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM worktag WHERE tag=?)", 1);
                // Binds the tag text to the single ? placeholder at index 1.
                statement.bindString("native-push", 1);
                WorkDatabase database = dao.database;
                database.b();
                Cursor query = database.m(statement);
                ArrayList arrayList;
                try {
                    // Reads every id into a list first; the finally block closes the cursor and
                    // releases the statement even if reading throws, and cancellation below then
                    // works on this fixed snapshot.
                    arrayList = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        arrayList.add(query.getString(0));
                    }
                } finally {
                    query.close();
                    statement.release();
                }
                Iterator iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    // Each id is cancelled through the WorkManagerImpl passed as argument; an
                    // empty result cancels nothing.
                    WorkCanceller.cancel((WorkManagerImpl) this.argument, (String) iterator.next());
                }
                break;
            }
            case 3: {
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) this.target;
                // Reports the job as finished with false, telling JobScheduler not to reschedule
                // it.
                jobInfoSchedulerService.jobFinished((JobParameters) this.argument, false);
                break;
            }
            case 4: {
                DeferredProvider deferredProvider = (DeferredProvider) this.target;
                InstanceProvider provider = (InstanceProvider) this.argument;
                // A provider may be set only once: the delegate must still be the NOT_PROVIDED
                // marker, otherwise the branch throws below.
                if (deferredProvider.delegate == DeferredProvider.NOT_PROVIDED) {
                    ScheduleCallback pendingHandler;
                    // Clears the pending handler and installs the provider together under the
                    // object's lock.
                    synchronized (deferredProvider) {
                        pendingHandler = deferredProvider.pendingHandler;
                        deferredProvider.pendingHandler = null;
                        deferredProvider.delegate = provider;
                    }
                    // The detached handler gets the new provider, outside the lock.
                    pendingHandler.handle(provider);
                    break;
                } else {
                    throw new IllegalStateException("provide() can be called only once.");
                }
            }
            case 5: {
                ProviderSet providerSet = (ProviderSet) this.target;
                InstanceProvider provider = (InstanceProvider) this.argument;
                // Under the set's lock, a provider that arrives before values exists is queued in
                // pending; once values exists, the provider's instance is fetched with get() and
                // added straight away.
                synchronized (providerSet) {
                    if (providerSet.values == null) {
                        providerSet.pending.add(provider);
                    } else {
                        providerSet.values.add(provider.get());
                    }
                }
                break;
            }
            case 6: {
                ThreadConfig config = (ThreadConfig) this.target;
                Runnable command = (Runnable) this.argument;
                // Applies the config's priority, and its StrictMode policy when one is set, to the
                // current thread before the wrapped command runs, so the command executes under
                // those settings.
                Process.setThreadPriority(config.priority);
                StrictMode.ThreadPolicy threadPolicy = config.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                command.run();
                break;
            }
            case 7: {
                Callable callable = (Callable) this.target;
                FutureHolder holder = (FutureHolder) this.argument;
                // The holder's future is completed with the callable's return value or with the
                // exception it throws; checked and unchecked exceptions alike end up in
                // setException.
                ResolvableFuture controller = (TaskFuture) holder.future;
                try {
                    controller.set(callable.call());
                } catch (Exception exception) {
                    controller.setException(exception);
                }
                break;
            }
            case 8: {
                HostActivity activity = (HostActivity) this.target;
                x_2 owner = (x_2) this.argument;
                // Builds an observer from the owner and the activity and registers it in the
                // activity's observers list.
                androidx.activity.g_2 observer = new androidx.activity.g_2(owner, activity);
                activity.observers.add(observer);
                break;
            }
            case 9: {
                Runnable command = (Runnable) this.argument;
                SerialExecutor serialExecutor = (SerialExecutor) this.target;
                serialExecutor.getClass();
                try {
                    // The command runs first and scheduleNext() follows in finally, so the serial
                    // queue advances even when the command throws; the exception still propagates.
                    command.run();
                } finally {
                    serialExecutor.scheduleNext();
                }
                break;
            }
            case 10: {
                // Same as kind 9 but with the slots swapped: the runnable is in target and the
                // SerialExecutor in argument.
                Runnable safeRunnable = (Runnable) this.target;
                SerialExecutor serialExecutor = (SerialExecutor) this.argument;
                try {
                    safeRunnable.run();
                } finally {
                    serialExecutor.scheduleNext();
                }
                break;
            }
            case 11: {
                AttachmentLoader loader = (AttachmentLoader) this.target;
                ImageEntry imageEntry = (ImageEntry) this.argument;
                loader.getClass();
                Bitmap bitmap = null;
                File file = null;
                try {
                    // Once the loader is released nothing is downloaded, but a null bitmap is
                    // still posted so the UI step can update its state.
                    if (!loader.released) {
                        file = loader.activity.authController.downloadFile(imageEntry.fileId, imageEntry.fileName);
                        bitmap = AttachmentLoader.decodeFile(file);
                    }
                } catch (IOException | RuntimeException ignored) {
                    // a failed download or decode is reported as a missing image
                } finally {
                    // the downloaded file is only needed for decoding
                    if (file != null) {
                        file.delete();
                    }
                }
                MainActivity activity = loader.activity;
                // Hands the result, possibly null, to a CommandRunner of kind 3 on the UI thread,
                // which updates the cache and the thumbnails.
                activity.runOnUiThread(new CommandRunner(loader, imageEntry, bitmap, 3));
                break;
            }
            case 12: {
                File imageFile = (File) this.argument;
                ImageActivity imageActivity = (ImageActivity) this.target;
                Bitmap bitmap = null;
                try {
                    // Any decoding failure leaves bitmap null; the result is passed to a kind 13
                    // runner on the UI thread in every case.
                    bitmap = ImageActivity.decodeImage(imageFile);
                } catch (IOException | RuntimeException ignored) {}
                imageActivity.runOnUiThread(new TaskRunner(13, imageActivity, bitmap));
                break;
            }
            case 13: {
                ImageActivity activity = (ImageActivity) this.target;
                Bitmap result = (Bitmap) this.argument;
                // If the screen is closing, finishing or can no longer show an image, the decoded
                // bitmap is recycled to free its memory and the activity is finished unless it is
                // already closing.
                if (activity.closing || activity.isFinishing() || !activity.canShowImage()) {
                    if (result != null) {
                        result.recycle();
                    }
                    if (!activity.closing) {
                        activity.finish();
                    }
                    break;
                }
                // A null result means decoding failed: the progress view is hidden, a message is
                // shown, and the save, share and rotate buttons are disabled.
                if (result == null) {
                    activity.progressView.setVisibility(8);
                    activity.messageView.setText("Не удалось открыть изображение этого формата.");
                    activity.messageView.setVisibility(0);
                    activity.saveButton.setEnabled(false);
                    activity.shareButton.setEnabled(false);
                    activity.rotateButton.setEnabled(false);
                    break;
                }
                activity.bitmap = result;
                ZoomImageView zoomImageView = activity.imageView;
                zoomImageView.getClass();
                // The zoom view is given the bitmap's pixel size before the image is set, and the
                // zoom is reset only after the new image is in place.
                zoomImageView.imageWidth = result.getWidth();
                zoomImageView.imageHeight = result.getHeight();
                zoomImageView.setImageBitmap(result);
                zoomImageView.resetZoom();
                activity.progressView.setVisibility(8);
                // Re-enables the buttons that the failure path disables.
                activity.saveButton.setEnabled(true);
                activity.shareButton.setEnabled(true);
                activity.rotateButton.setEnabled(true);
                break;
            }
            case 14: {
                SearchLoader searchLoader = (SearchLoader) this.target;
                searchLoader.getClass();
                // Starts a fresh search: the first string becomes the query, requestCount grows by
                // one, exhausted is cleared and the page size goes back to 50 before load(false).
                searchLoader.query = ((String[]) this.argument)[0];
                searchLoader.requestCount++;
                searchLoader.exhausted = false;
                searchLoader.pageSize = 50;
                searchLoader.load(false);
                break;
            }
            case 15: {
                MainActivity activity = (MainActivity) this.target;
                activity.getClass();
                // Runs a BackgroundCallable of kind 3 on the request through runAsync and delivers
                // its result to a ChatResultConsumer of kind 4.
                activity.runAsync(new BackgroundCallable(3, activity, (ActionRequest) this.argument),
                        new ChatResultConsumer(activity, 4));
                break;
            }
            case 16: {
                MainActivity activity = (MainActivity) this.target;
                activity.getClass();
                // Sends the JSON through a JsonApiCall of kind 1; the outcome goes to a
                // ChatResultConsumer of kind 6.
                activity.runAsync(new JsonApiCall(activity, (JSONObject) this.argument, 1),
                        new ChatResultConsumer(activity, 6));
                break;
            }
            case 17: {
                MainActivity activity = (MainActivity) this.target;
                activity.getClass();
                TextView statusView = (TextView) this.argument;
                // Runs ApiCallTask kind 3 with two PushStatusConsumer instances bound to the same
                // status view, kind 0 as the second argument of runAsyncWithFallback and kind 1 as
                // the third.
                activity.runAsyncWithFallback(new ApiCallTask(activity, 3),
                        new PushStatusConsumer(activity, statusView, 0),
                        new PushStatusConsumer(activity, statusView, 1));
                break;
            }
            case 18: {
                ((IntentHandler) this.target).handle((Intent) this.argument);
                break;
            }
            case 19: {
                TaskCompletion completion = (TaskCompletion) this.argument;
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
                try {
                    // The value from a() completes the task; any exception is stored on the
                    // completion's task instead of propagating.
                    completion.setResult(firebaseMessaging.a());
                } catch (Exception exception) {
                    completion.task.setException(exception);
                }
                break;
            }
            case 20: {
                TaskCompletion completion = (TaskCompletion) this.argument;
                TokenSource tokenSource = (TokenSource) this.target;
                try {
                    // Same pattern as kind 19, with the value fetched from the TokenSource.
                    completion.setResult(tokenSource.fetch());
                } catch (Exception exception) {
                    completion.task.setException(exception);
                }
                break;
            }
            case 21: {
                WorkProcessor processor = (WorkProcessor) this.target;
                WorkId workId = (WorkId) this.argument;
                // Under the processor's lock, every completion listener is told the work finished
                // with reschedule false.
                synchronized (processor.lock) {
                    for (CompletionListener listener : (ArrayList<CompletionListener>) processor.listeners) {
                        listener.onExecuted(workId, false);
                    }
                }
                break;
            }
            case 22: {
                ((DelayedScheduler) this.target).launcher.stopWork((WorkToken) this.argument, 3);
                break;
            }
            default: {
                // Any kind not matched above lands here: each listener in the target list receives
                // the tracker's current state, which is read again for every listener.
                Iterator iterator = ((List) this.target).iterator();
                while (iterator.hasNext()) {
                    ((StateListener) iterator.next()).onStateChanged(((StateTracker) this.argument).currentState);
                }
                break;
            }
        }
    }
}
