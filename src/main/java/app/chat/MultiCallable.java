/*
 * Runs one background request or task per call(), chosen by kind, and casts target and argument to
 * the types that case expects, so a wrong pairing fails with ClassCastException at call time.
 * Kinds 0 to 3 issue GET or POST requests through the activity's ApiClient and let ApiException
 * propagate. Kind 4 hands a messaging event intent to a starter object and returns an integer
 * status code. Any other kind takes a worker outcome and its wrapper, updates the stored state of
 * the work and its dependents, and returns whether to reschedule.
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
import java.util.concurrent.Callable;

import ru.calvinor.app.MainActivity;

public final class MultiCallable implements Callable {
  public final int kind;
  public final Object target;
  public final Object argument;

  public MultiCallable(int kind, Object target, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final Object call() throws ApiException {
    switch (kind) {
      case 0: {
        ConversationView target = (ConversationView) this.target;
        String beforeId = (String) argument;
        ApiClient client = target.activity.session;
        // The cursor is added only when beforeId is non-null, and it is URL-encoded. A null
        // beforeId gives .../customer-history, and "a b" gives .../customer-history?cursor=a%20b.
        String path = target.conversationPath() + "/customer-history" + (beforeId == null ? "" : "?cursor=" + Uri.encode(beforeId));
        return client.getJson(path, client.expectedMember);
      }
      case 1: {
        ConversationList target = (ConversationList) this.target;
        String path = (String) argument;
        ApiClient client = target.activity.session;
        return client.getJson(path, client.expectedMember);
      }
      case 2: {
        ChatRoomView target = (ChatRoomView) this.target;
        String path = (String) argument;
        ApiClient client = target.activity.session;
        return client.getJson(path, client.expectedMember);
      }
      case 3: {
        MainActivity target = (MainActivity) this.target;
        return target.session
            .postJson(
                "/api/account/profile",
                UiUtils.jsonOf("name", ((l.v_2) argument).getText().toString().trim()));
      }
      case 4: {
        Context context = (Context) this.target;
        Intent event = (Intent) argument;
        m2.v_2 starter = m2.v_2.d();
        if (Log.isLoggable("FirebaseMessaging", 3)) {
          Log.d("FirebaseMessaging", "Starting service");
        }
        ((ArrayDeque) starter.j).offer(event);
        Intent serviceIntent = new Intent("com.google.firebase.MESSAGING_EVENT");
        serviceIntent.setPackage(context.getPackageName());
        String serviceClassName;
        // The resolved class name is cached in starter.g under the starter's lock, so concurrent
        // calls see a single value. It stays null, and resolution is retried on the next call,
        // when nothing resolves or when the service belongs to another package.
        synchronized (starter) {
          serviceClassName = (String) starter.g;
          if (serviceClassName == null) {
            ResolveInfo info = context.getPackageManager().resolveService(serviceIntent, 0);
            if (info == null || info.serviceInfo == null) {
              Log.e("FirebaseMessaging",
                  "Failed to resolve target intent service, skipping classname enforcement");
            } else {
              ServiceInfo serviceInfo = info.serviceInfo;
              if (context.getPackageName().equals(serviceInfo.packageName) && serviceInfo.name != null) {
                // A name that starts with a dot is relative to the package, so ".Svc" in package
                // com.example becomes com.example.Svc.
                if (serviceInfo.name.startsWith(".")) {
                  starter.g = context.getPackageName() + serviceInfo.name;
                } else {
                  starter.g = serviceInfo.name;
                }
                serviceClassName = (String) starter.g;
              } else {
                Log.e("FirebaseMessaging",
                    "Error resolving target intent service, skipping classname enforcement. Resolved service was: "
                        + serviceInfo.packageName + "/" + serviceInfo.name);
              }
            }
          }
        }
        if (serviceClassName != null) {
          if (Log.isLoggable("FirebaseMessaging", 3)) {
            Log.d("FirebaseMessaging", "Restricting intent to a specific service: ".concat(serviceClassName));
          }
          serviceIntent.setClassName(context.getPackageName(), serviceClassName);
        }
        int resultCode;
        try {
          ComponentName component;
          // starter.f decides between starting through m2.E_2.c and a plain startService, and only
          // the second path logs the wake lock note.
          if (starter.f(context)) {
            component = m2.E_2.c(context, serviceIntent);
          } else {
            component = context.startService(serviceIntent);
            Log.d("FirebaseMessaging", "Missing wake lock permission, service start may be delayed");
          }
          // The result codes are -1 when a component was started, 404 when none was found, 401 on
          // SecurityException, and 402 on IllegalStateException, which the log text ties to
          // starting while in the background.
          if (component == null) {
            Log.e("FirebaseMessaging", "Error while delivering the message: ServiceIntent not found.");
            resultCode = 404;
          } else {
            resultCode = -1;
          }
        } catch (SecurityException e) {
          Log.e("FirebaseMessaging", "Error while delivering the message to the serviceIntent", e);
          resultCode = 401;
        } catch (IllegalStateException e) {
          Log.e("FirebaseMessaging", "Failed to start service while in background: " + e);
          resultCode = 402;
        }
        return resultCode;
      }
      default: {
        t0.w_2 outcome = (t0.w_2) this.target;
        t0.C_2 wrapper = (t0.C_2) argument;
        // reschedule starts true and is cleared on each path that settles the work. The method
        // returns true only for a u_2 outcome with an r_2 result in state 2, a u_2 outcome in a
        // state other than 0 or 2 for which C.e.d is false, or a v_2 outcome in such a state. A
        // t_2 outcome returns false.
        boolean reschedule = true;
        String id = wrapper.c;
        B0.q_2 workSpecDao = wrapper.i_2;
        boolean result = false;
        if (outcome instanceof t0.u_2) {
          s0.t_2 workerResult = ((t0.u_2) outcome).a;
          // The state is read before the statement below runs, so the later checks use the state
          // as it was stored on entry.
          int state = workSpecDao.g(id);
          B0.m_2 dao = wrapper.h_2.t();
          WorkDatabase database = (WorkDatabase_Impl) dao.h_2;
          database.b();
          g0.t_2 statementHolder = (B0.h) dao.i;
          l0.j_2 statement = statementHolder.a();
          statement.n(id, 1);
          // The statement runs between database.c() and database.k(), and database.p() is called
          // only after it succeeds. The outer finally returns the statement to its holder even if
          // execution throws.
          try {
            database.c();
            try {
              statement.a();
              database.p();
            } finally {
              database.k();
            }
          } finally {
            statementHolder.d(statement);
          }
          if (state != 0) {
            if (state == 2) {
              boolean succeeded = workerResult instanceof s0.s_2;
              B0.o_2 workSpec = wrapper.a;
              String description = wrapper.l;
              if (succeeded) {
                String tag = t0.D_2.a;
                s0.v_2.e().f(tag, "Worker result SUCCESS for " + description);
                // When workSpec.d() is true, the wrapper's c() is called instead of storing state
                // 3 and the output data and releasing dependents.
                if (workSpec.d()) {
                  wrapper.c();
                } else {
                  workSpecDao.n(id, 3);
                  s0.i outputData = ((s0.s_2) workerResult).a;
                  workSpecDao.m(id, outputData);
                  long currentTimeMillis = System.currentTimeMillis();
                  B0.c_2 dependencyDao = wrapper.j;
                  // Only dependents in state 5 are checked. Each one moves to state 1 with this
                  // run's timestamp once the count query finds no prerequisite whose state differs
                  // from 2, so a dependent with two prerequisites waits until both are in state 2.
                  for (String dependentId : (ArrayList<String>) dependencyDao.c(id)) {
                    if (workSpecDao.g(dependentId) == 5) {
                      g0.r_2 query = g0.r_2.b("SELECT COUNT(*)=0 FROM dependency WHERE work_spec_id=? AND prerequisite_id IN (SELECT id FROM workspec WHERE state!=2)",
                          1);
                      query.n(dependentId, 1);
                      WorkDatabase dependencyDatabase = (WorkDatabase_Impl) dependencyDao.g;
                      dependencyDatabase.b();
                      Cursor cursor = dependencyDatabase.m(query);
                      int prerequisitesDone;
                      try {
                        if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
                          prerequisitesDone = 1;
                        } else {
                          prerequisitesDone = 0;
                        }
                      } finally {
                        // The cursor and query are released in finally, so an exception while
                        // reading leaks neither of them.
                        cursor.close();
                        query.g();
                      }
                      if (prerequisitesDone != 0) {
                        String dependentTag = t0.D_2.a;
                        s0.v_2.e().f(dependentTag, "Setting status to enqueued for ".concat(dependentId));
                        workSpecDao.n(dependentId, 1);
                        workSpecDao.l(dependentId, currentTimeMillis);
                      }
                    }
                  }
                }
                reschedule = false;
              } else if (workerResult instanceof s0.r_2) {
                String tag = t0.D_2.a;
                s0.v_2.e().f(tag, "Worker result RETRY for " + description);
                // A retry result keeps reschedule true and passes -256 to wrapper.b.
                wrapper.b(-256);
              } else {
                String tag = t0.D_2.a;
                s0.v_2.e().f(tag, "Worker result FAILURE for " + description);
                if (workSpec.d()) {
                  wrapper.c();
                } else {
                  wrapper.d(workerResult);
                }
                reschedule = false;
              }
            } else if (!C.e.d(state)) {
              wrapper.b(-512);
            } else {
              reschedule = false;
            }
          } else {
            reschedule = false;
          }
          result = reschedule;
        } else if (outcome instanceof t0.t_2) {
          wrapper.d(((t0.t_2) outcome).a);
        } else {
          if (!(outcome instanceof t0.v_2)) {
            throw new M2.q_2();
          }
          int stopReason = ((t0.v_2) outcome).a;
          int state = workSpecDao.g(id);
          // A v_2 outcome in a nonzero state for which C.e.d is false is set back to state 1, its
          // stop reason is stored, -1 is written through j, and true is returned. Any other state
          // writes nothing and returns false.
          if (state != 0 && !C.e.d(state)) {
            String tag = t0.D_2.a;
            s0.v_2.e()
                .a(tag,
                    "Status for " + id + " is " + C.e.u(state)
                        + "; not doing any work and rescheduling for later execution");
            workSpecDao.n(id, 1);
            workSpecDao.o(id, stopReason);
            workSpecDao.j(id, -1L);
          } else {
            String tag = t0.D_2.a;
            s0.v_2.e().a(tag, "Status for " + id + " is " + C.e.u(state) + " ; not doing any work");
            reschedule = false;
          }
          result = reschedule;
        }
        return result;
      }
    }
  }
}
