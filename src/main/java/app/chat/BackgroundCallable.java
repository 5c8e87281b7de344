/*
 * Performs blocking work selected by mode and returns the result from call(). Modes 0 to 3 issue
 * JSON requests through the activity's ApiClient: customer history, a conversation URL, a room
 * URL, and a profile name update. Mode 4 queues an intent and starts a service for the Firebase
 * messaging event action, then returns a numeric status. The default mode takes a work result and
 * the running worker, updates stored work-spec state, and returns whether the work was sent back
 * for another run.
 */
package app.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

import ru.calvinor.app.MainActivity;

public final class BackgroundCallable implements Callable {
    public final int mode;
    public final Object target;
    /**
     * target and argument are cast according to mode, so a wrong pairing only fails, with
     * ClassCastException, once call runs.
     */
    public final Object argument;

    public BackgroundCallable(int mode, Object target, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object call() throws ApiException {
        Object result;
        switch (this.mode) {
            case 0: {
                ConversationScreen screen = (ConversationScreen) this.target;
                String cursor = (String) this.argument;
                ApiClient apiClient = screen.activity.authController;
                // A cursor from the previous page is URL-encoded and added as the only query
                // parameter, and a null cursor asks for the first page. For example, cursor "a b"
                // becomes "/customer-history?cursor=a%20b" after the screen's base path.
                result = apiClient.getJson(screen.basePath() + "/customer-history" + (cursor == null ? "" : "?cursor=" + Uri.encode(cursor)), apiClient.expectedMember);
                break;
            }
            case 1: {
                ConversationsController controller = (ConversationsController) this.target;
                String url = (String) this.argument;
                ApiClient controllerClient = controller.activity.authController;
                result = controllerClient.getJson(url, controllerClient.expectedMember);
                break;
            }
            case 2: {
                ChatRoom chatRoom = (ChatRoom) this.target;
                String roomUrl = (String) this.argument;
                ApiClient chatClient = chatRoom.activity.authController;
                result = chatClient.getJson(roomUrl, chatClient.expectedMember);
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.target;
                l.v_2 handle = (l.v_2) this.argument;
                // The entered name is trimmed before posting, so a field holding only spaces sends
                // an empty name.
                result = activity.authController.postJson("/api/account/profile", ViewFactory.jsonOf("name", handle.getText().toString().trim()));
                break;
            }
            case 4: {
                Context context = (Context) this.target;
                Intent intent = (Intent) this.argument;
                m2.v_2 messagingService = m2.v_2.d();
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Starting service");
                }
                ((ArrayDeque) messagingService.j).offer(intent);
                Intent callbackIntent = new Intent("com.google.firebase.MESSAGING_EVENT");
                callbackIntent.setPackage(context.getPackageName());
                String serviceName = null;
                // Resolves and caches the service class the event is restricted to
                synchronized (messagingService) {
                    String targetService = (String) messagingService.g;
                    // After one successful resolution stores a name in g, later calls reuse it
                    // without asking the package manager. Both failure paths leave g null, so
                    // resolution is tried again on the next call.
                    if (targetService != null) {
                        serviceName = targetService;
                    } else {
                        ResolveInfo resolveInfo = context.getPackageManager().resolveService(callbackIntent, 0);
                        if (resolveInfo == null || resolveInfo.serviceInfo == null) {
                            Log.e("FirebaseMessaging", "Failed to resolve target intent service, skipping classname enforcement");
                        } else {
                            ServiceInfo info = resolveInfo.serviceInfo;
                            // Only a named service in this app's own package is accepted. A match
                            // from another package is logged, and the intent stays without an
                            // explicit class.
                            if (!context.getPackageName().equals(info.packageName) || info.name == null) {
                                Log.e("FirebaseMessaging", "Error resolving target intent service, skipping classname enforcement. Resolved service was: " + info.packageName + "/" + info.name);
                            } else {
                                // A name beginning with a dot is relative to the package. For
                                // example, ".Push" in package "a.b" is stored as "a.b.Push".
                                if (info.name.startsWith(".")) {
                                    messagingService.g = context.getPackageName() + info.name;
                                } else {
                                    messagingService.g = info.name;
                                }
                                serviceName = (String) messagingService.g;
                            }
                        }
                    }
                }
                if (serviceName != null) {
                    if (Log.isLoggable("FirebaseMessaging", 3)) {
                        Log.d("FirebaseMessaging", "Restricting intent to a specific service: " + serviceName);
                    }
                    callbackIntent.setClassName(context.getPackageName(), serviceName);
                }
                // status ends as -1 when a component started, 404 when no service matched, 401 on
                // SecurityException, and 402 when a background start is refused with
                // IllegalStateException.
                int status;
                try {
                    ComponentName componentName;
                    // When f(context) is true the start goes through m2.E_2.c. Otherwise
                    // startService is called directly and the log notes the start may be delayed.
                    if (messagingService.f(context)) {
                        componentName = m2.E_2.c(context, callbackIntent);
                    } else {
                        componentName = context.startService(callbackIntent);
                        Log.d("FirebaseMessaging", "Missing wake lock permission, service start may be delayed");
                    }
                    if (componentName == null) {
                        Log.e("FirebaseMessaging", "Error while delivering the message: ServiceIntent not found.");
                        status = 404;
                    } else {
                        status = -1;
                    }
                } catch (SecurityException exception) {
                    Log.e("FirebaseMessaging", "Error while delivering the message to the serviceIntent", exception);
                    status = 401;
                } catch (IllegalStateException exception) {
                    Log.e("FirebaseMessaging", "Failed to start service while in background: " + exception);
                    status = 402;
                }
                result = status;
                break;
            }
            default: {
                t0.w_2 workResultView = (t0.w_2) this.target;
                app.execution.C_2 worker = (app.execution.C_2) this.argument;
                // result stays false unless a branch below overwrites it. The t0.t_2 branch never
                // does.
                result = false;
                boolean runReschedule = true;
                // Three result types are handled: t0.u_2 carries a worker result, t0.t_2 is passed
                // to worker.d, and t0.v_2 carries an int. Any other type throws M2.q_2.
                if (workResultView instanceof t0.u_2) {
                    s0.t_2 workerResult = ((t0.u_2) workResultView).a;
                    String workSpecId = worker.c;
                    B0.q_2 workSpecDao = worker.i_2;
                    // The state is read before the statement below runs, so every branch acts on
                    // the state as it was on entry.
                    int state = workSpecDao.g(workSpecId);
                    B0.m_2 progressDao = worker.h_2.t();
                    WorkDatabase db = (WorkDatabase_Impl) progressDao.h_2;
                    db.b();
                    g0.t_2 stmt = (B0.h) progressDao.i;
                    l0.j_2 sqliteStmt = stmt.a();
                    // The statement from progressDao.i is bound with the work spec id at index 1
                    // and executed between db.c() and db.p(). The nested finally blocks make sure
                    // db.k() and stmt.d(sqliteStmt) run even when execution throws.
                    sqliteStmt.n(workSpecId, 1);
                    try {
                        db.c();
                        try {
                            sqliteStmt.a();
                            db.p();
                        } finally {
                            db.k();
                        }
                    } finally {
                        stmt.d(sqliteStmt);
                    }
                    // State 0 skips all handling and returns false, and state 2 dispatches on the
                    // worker result. Any other state calls worker.b(-512) and returns true, unless
                    // C.e.d(state) holds, in which case nothing is done and false is returned.
                    if (state != 0) {
                        if (state == 2) {
                            if (workerResult instanceof s0.s_2) {
                                String tag = app.execution.D_2.a;
                                s0.v_2.e().f(tag, "Worker result SUCCESS for " + worker.l);
                                B0.o_2 config = worker.a;
                                // When config.d() is true, worker.c() replaces the normal
                                // bookkeeping, on both the success and the failure path.
                                if (config.d()) {
                                    worker.c();
                                } else {
                                    workSpecDao.n(workSpecId, 3);
                                    s0.i outputData = ((s0.s_2) workerResult).a;
                                    workSpecDao.m(workSpecId, outputData);
                                    // The time is read once, so every dependent enqueued in this
                                    // pass gets the same value through workSpecDao.l.
                                    long currentTime = System.currentTimeMillis();
                                    B0.c_2 dependencyDao = worker.j;
                                    ArrayList dependents = (ArrayList) dependencyDao.c(workSpecId);
                                    Iterator iterator = dependents.iterator();
                                    while (iterator.hasNext()) {
                                        String dependentId = (String) iterator.next();
                                        if (workSpecDao.g(dependentId) == 5) {
                                            // The query counts prerequisites whose state is not 2
                                            // and yields 1 only when there are none. For example,
                                            // a dependent whose prerequisites are in states 2 and
                                            // 2 gives 1 and is set to 1, while states 2 and 1 give
                                            // 0 and leave it unchanged.
                                            g0.r_2 query = g0.r_2.b("SELECT COUNT(*)=0 FROM dependency WHERE work_spec_id=? AND prerequisite_id IN (SELECT id FROM workspec WHERE state!=2)", 1);
                                            query.n(dependentId, 1);
                                            WorkDatabase database = (WorkDatabase_Impl) dependencyDao.g;
                                            database.b();
                                            Cursor cursor = database.m(query);
                                            boolean prereqsDone = false;
                                            try {
                                                if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
                                                    prereqsDone = true;
                                                }
                                            } finally {
                                                // Closing the cursor and calling query.g() sit in
                                                // finally, so both run even when reading throws.
                                                cursor.close();
                                                query.g();
                                            }
                                            if (prereqsDone) {
                                                String dependentTag = app.execution.D_2.a;
                                                s0.v_2.e().f(dependentTag, "Setting status to enqueued for " + dependentId);
                                                workSpecDao.n(dependentId, 1);
                                                workSpecDao.l(dependentId, currentTime);
                                            }
                                        }
                                    }
                                }
                                // Success and failure both end with runReschedule false. Only the
                                // retry path and the -512 path leave it true, so a true result
                                // always means worker.b was called.
                                runReschedule = false;
                            } else if (workerResult instanceof s0.r_2) {
                                String tag = app.execution.D_2.a;
                                s0.v_2.e().f(tag, "Worker result RETRY for " + worker.l);
                                worker.b(-256);
                            } else {
                                String tag = app.execution.D_2.a;
                                s0.v_2.e().f(tag, "Worker result FAILURE for " + worker.l);
                                B0.o_2 config = worker.a;
                                if (config.d()) {
                                    worker.c();
                                } else {
                                    worker.d(workerResult);
                                }
                                runReschedule = false;
                            }
                        } else if (!C.e.d(state)) {
                            worker.b(-512);
                        } else {
                            runReschedule = false;
                        }
                    } else {
                        runReschedule = false;
                    }
                    result = runReschedule;
                } else if (workResultView instanceof t0.t_2) {
                    worker.d(((t0.t_2) workResultView).a);
                } else {
                    if (!(workResultView instanceof t0.v_2)) {
                        throw new M2.q_2();
                    }
                    int messageId = ((t0.v_2) workResultView).a;
                    B0.q_2 workSpecDao = worker.i_2;
                    String workSpecId = worker.c;
                    int state = workSpecDao.g(workSpecId);
                    // For t0.v_2, a state that is neither 0 nor one accepted by C.e.d is set to 1,
                    // gets the carried int through o and -1 through j, and returns true. Otherwise
                    // nothing is written and false is returned.
                    if (state != 0 && !C.e.d(state)) {
                        String tag = app.execution.D_2.a;
                        s0.v_2.e().a(tag, "Status for " + workSpecId + " is " + C.e.u(state) + "; not doing any work and rescheduling for later execution");
                        workSpecDao.n(workSpecId, 1);
                        workSpecDao.o(workSpecId, messageId);
                        workSpecDao.j(workSpecId, -1L);
                        result = true;
                    } else {
                        String tag = app.execution.D_2.a;
                        s0.v_2.e().a(tag, "Status for " + workSpecId + " is " + C.e.u(state) + " ; not doing any work");
                        result = false;
                    }
                }
                break;
            }
        }
        return result;
    }
}
