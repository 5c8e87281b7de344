package app.tasks;

import U1.LazyProvider;
import U1.PendingListenerList;

import V1.ScheduledTaskFuture;
import V1.ThreadConfig;

import android.app.job.JobParameters;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.StrictMode;
import android.widget.TextView;

import androidx.activity.x_2;
import androidx.work.impl.WorkDatabase;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import g.ActivityHolder;
import g2.ValueResult;
import g0.SendCallback;

import I0.WindowInsetsListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import app.chat.ConversationList;
import app.chat.ImageSlot;
import app.chat.ImageLoader;
import app.chat.MultiActionConsumer;
import app.chat.MultiCallable;
import app.chat.ApiCallable;
import app.chat.ServerTask;
import app.chat.StatusUpdateConsumer;
import app.chat.ZoomImageView;

import l.TextInput;

import m2.IntentHandler;
import m2.TokenHolder;

import o2.ScheduledRunnable;

import org.json.JSONObject;

import p1.TaskCallback;

import q.AbstractFutureTask;

import ru.calvinor.app.ImageActivity;
import ru.calvinor.app.MainActivity;

import t0.JsonRequest;
import t0.WorkTask;
import t0.WorkTaskHolder;
import t0.Event;

import u0.ChannelHolder;

import B0.TaskScheduler;
import B0.WorkSpecQuery;
import B0.WorkUpdate;

import y0.ResultListener;
import z0.ResultPayload;

/**
 * Runs one of several unrelated jobs chosen by taskId. The runtime types of target and arg depend
 * on taskId, and a mismatch throws ClassCastException. Any id outside 0 to 22 falls to the default
 * branch.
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
            case 0:
                ((ValueCallback) this.target).deliverTypeface((Typeface) this.arg);
                return;
            case 1:
                String s = ((UUID) this.arg).toString();
                TaskScheduler.cancelWorkById((JsonRequest) this.target, s);
                return;
            case 2:
                // Cancels every work item tagged "native-push" whose state is not in the excluded
                // set.
                WorkSpecQuery workSpecQuery = ((WorkDatabase) this.target).u();
                workSpecQuery.getClass();
                SendCallback query = SendCallback.acquire("SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM worktag WHERE tag=?)", 1);
                query.bindString("native-push", 1);
                WorkDatabase workDatabase = workSpecQuery.database;
                workDatabase.b();
                Cursor cursor = workDatabase.m(query);
                // Ids are copied out first so the cursor is closed and the query released before
                // any cancellation runs, even if reading throws.
                ArrayList<String> workIds;
                try {
                    workIds = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        workIds.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                for (String workId : workIds) {
                    TaskScheduler.cancelWorkById((JsonRequest) this.arg, workId);
                }
                return;
            case 3:
                int schedulerServiceField = JobInfoSchedulerService.g;
                ((JobInfoSchedulerService) this.target).jobFinished((JobParameters) this.arg, false);
                return;
            case 4:
                LazyProvider lazyProvider = (LazyProvider) this.target;
                ValueResult valueResult = (ValueResult) this.arg;
                WindowInsetsListener windowInsetsListener = null;
                // The value may be set only once. A second call finds it already set and throws.
                if (lazyProvider.value == LazyProvider.UNSET) {
                    // The pending listener is taken and cleared under the same lock that publishes
                    // the value, so it is handed over exactly once.
                    synchronized (lazyProvider) {
                        windowInsetsListener = lazyProvider.listener;
                        lazyProvider.listener = null;
                        lazyProvider.value = valueResult;
                    }
                    windowInsetsListener.getClass();
                    return;
                }
                throw new IllegalStateException("provide() can be called only once.");
            case 5:
                PendingListenerList pendingListenerList = (PendingListenerList) this.target;
                ValueResult valueResult2 = (ValueResult) this.arg;
                // Checking and adding under one lock means an item arriving during publication is
                // either queued or added directly, never lost.
                synchronized (pendingListenerList) {
                    if (pendingListenerList.value == null) {
                        pendingListenerList.listeners.add(valueResult2);
                    } else {
                        pendingListenerList.value.add(valueResult2.get());
                    }
                }
                return;
            case 6:
                ThreadConfig threadConfig = (ThreadConfig) this.target;
                // Priority and StrictMode policy apply to the current thread, so they must be set
                // before the wrapped runnable runs. A null policy leaves the current policy
                // unchanged.
                android.os.Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.policy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) this.arg).run();
                return;
            case 7:
                Callable callable = (Callable) this.target;
                AbstractFutureTask scheduledTaskFuture = (ScheduledTaskFuture) ((ScheduledRunnable) this.arg).target;
                // Any Exception from the callable completes the future exceptionally. Errors are
                // not caught.
                try {
                    scheduledTaskFuture.set(callable.call());
                    return;
                } catch (Exception e) {
                    scheduledTaskFuture.setException(e);
                    return;
                }
            case 8:
                ActivityHolder activityHolder = (ActivityHolder) this.target;
                x_2 messageTask = (x_2) this.arg;
                int activityField = androidx.activity.m_2.y;
                androidx.activity.g_2 onBackCallback = new androidx.activity.g_2(messageTask, activityHolder);
                activityHolder.dispatcher.addCallback(onBackCallback);
                return;
            case 9:
                Runnable runnable = (Runnable) this.arg;
                C0.Gate gate = (C0.Gate) this.target;
                gate.getClass();
                // The gate is released whether or not the runnable throws, so waiters are never
                // stranded.
                try {
                    runnable.run();
                    return;
                } finally {
                    gate.release();
                }
            case 10:
                // Same as the previous case, but with target and arg swapped.
                Runnable runnable2 = (Runnable) this.target;
                C0.Gate gate2 = (C0.Gate) this.arg;
                try {
                    runnable2.run();
                    return;
                } finally {
                    gate2.release();
                }
            case 11:
                ImageLoader imageLoader = (ImageLoader) this.target;
                ImageSlot imageSlot = (ImageSlot) this.arg;
                File file = null;
                Bitmap loadedBitmap = null;
                imageLoader.getClass();
                // The downloaded temporary file is always removed once decoding is done
                try {
                    // When cancelled, nothing is fetched. Read and decode failures are swallowed.
                    // In both cases a null bitmap reaches the UI callback below.
                    if (!imageLoader.cancelled) {
                        file = imageLoader.activity.executor.fetchToFile(imageSlot.key, imageSlot.placeholderText);
                        loadedBitmap = ImageLoader.decodeScaled(file);
                    }
                } catch (IOException | RuntimeException unused) {
                } finally {
                    if (file != null) {
                        file.delete();
                    }
                }
                // The result is always posted to the UI thread, including when it is null.
                imageLoader.activity.runOnUiThread(new C0.ImageSetter(imageLoader, imageSlot, loadedBitmap, 3));
                return;
            case 12:
                Object decodeSampledBitmap;
                ImageActivity imageActivity = (ImageActivity) this.target;
                File file2 = (File) this.arg;
                // Decoding runs off the UI thread. Failure becomes null, and the result is then
                // handed to case 13 on the UI thread.
                try {
                    decodeSampledBitmap = ImageActivity.decodeSampledBitmap(file2);
                } catch (IOException | RuntimeException unused2) {
                    decodeSampledBitmap = null;
                }
                imageActivity.runOnUiThread(new MultiTaskRunnable(13, imageActivity, decodeSampledBitmap));
                return;
            case 13:
                ImageActivity imageActivity2 = (ImageActivity) this.target;
                Bitmap bitmap = (Bitmap) this.arg;
                // The bitmap is shown only while the activity is alive and its session is valid.
                if (!imageActivity2.destroyed && !imageActivity2.isFinishing() && imageActivity2.isSessionValid()) {
                    // A null bitmap means decoding failed. The spinner is hidden (GONE), the error
                    // text is shown (VISIBLE), and zoom controls stay disabled.
                    if (bitmap == null) {
                        imageActivity2.progressBar.setVisibility(8);
                        imageActivity2.errorView.setText("Не удалось открыть изображение этого формата.");
                        imageActivity2.errorView.setVisibility(0);
                        imageActivity2.zoomInButton.setEnabled(false);
                        imageActivity2.zoomOutButton.setEnabled(false);
                        imageActivity2.fitButton.setEnabled(false);
                        return;
                    }
                    imageActivity2.bitmap = bitmap;
                    ZoomImageView zoomImageView = imageActivity2.imageView;
                    zoomImageView.getClass();
                    // Image dimensions are stored before fitToScreen, which needs them to compute
                    // the fit.
                    zoomImageView.imageWidth = bitmap.getWidth();
                    zoomImageView.imageHeight = bitmap.getHeight();
                    zoomImageView.setImageBitmap(bitmap);
                    zoomImageView.fitToScreen();
                    imageActivity2.progressBar.setVisibility(8);
                    imageActivity2.zoomInButton.setEnabled(true);
                    imageActivity2.zoomOutButton.setEnabled(true);
                    imageActivity2.fitButton.setEnabled(true);
                    return;
                }
                // The activity can no longer show the image, so the bitmap's memory is freed right
                // away.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (!imageActivity2.destroyed) {
                    imageActivity2.finish();
                    return;
                }
                return;
            case 14:
                ConversationList conversationList = (ConversationList) this.target;
                conversationList.getClass();
                // Only the first array element is used. An empty array throws
                // ArrayIndexOutOfBoundsException.
                conversationList.channel = ((String[]) this.arg)[0];
                // The list state is reset to a fresh first page of 50 before the reload.
                conversationList.requestGeneration++;
                conversationList.loading = false;
                conversationList.pageLimit = 50;
                conversationList.loadConversations(false);
                return;
            case 15:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.getClass();
                mainActivity.runAsync(new MultiCallable(3, mainActivity, (TextInput) this.arg), new MultiActionConsumer(mainActivity, 4));
                return;
            case 16:
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.getClass();
                mainActivity2.runAsync(new ApiCallable(mainActivity2, (JSONObject) this.arg, 1), new MultiActionConsumer(mainActivity2, 6));
                return;
            case 17:
                MainActivity mainActivity3 = (MainActivity) this.target;
                mainActivity3.getClass();
                // The same TextView is given to both consumers, which differ only in their mode
                // argument.
                mainActivity3.runAsyncWithHandlers(new ServerTask(mainActivity3, 3), new StatusUpdateConsumer(mainActivity3, (TextView) this.arg, 0), new StatusUpdateConsumer(mainActivity3, (TextView) this.arg, 1));
                return;
            case 18:
                ((IntentHandler) this.target).handleIntent((Intent) this.arg);
                return;
            case 19:
                TaskCallback taskCallback = (TaskCallback) this.arg;
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
                try {
                    // A failure while obtaining the value is routed into the task instead of
                    // propagating.
                    taskCallback.setResult(firebaseMessaging.a());
                    return;
                } catch (Exception e2) {
                    taskCallback.task.setException(e2);
                    return;
                }
            case 20:
                TaskCallback taskCallback2 = (TaskCallback) this.arg;
                TokenHolder tokenHolder = (TokenHolder) this.target;
                try {
                    taskCallback2.setResult(tokenHolder.getToken());
                    return;
                } catch (Exception e3) {
                    taskCallback2.task.setException(e3);
                    return;
                }
            case 21:
                WorkTaskHolder workTaskHolder = (WorkTaskHolder) this.target;
                WorkUpdate workUpdate = (WorkUpdate) this.arg;
                // Iterating under the lock keeps the task list from changing mid-iteration.
                synchronized (workTaskHolder.lock) {
                    Iterator it2 = workTaskHolder.tasks.iterator();
                    while (it2.hasNext()) {
                        ((WorkTask) it2.next()).onWorkUpdate(workUpdate, false);
                    }
                }
                return;
            case 22:
                ((ChannelHolder) this.target).channel.send((Event) this.arg, 3);
                return;
            default:
                // Every listener receives the same payload value, in list order.
                Iterator it3 = ((List) this.target).iterator();
                while (it3.hasNext()) {
                    ((ResultListener) it3.next()).onResult(((ResultPayload) this.arg).value);
                }
                return;
        }
    }
}
