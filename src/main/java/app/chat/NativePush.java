/*
 * Keeps native push state in the "native_push" preferences and ties it to Firebase Messaging,
 * background work tagged "native-push" and the server's /api/notifications/native-push endpoint.
 * register2 subscribes the device and stores the returned subscription id. disable clears the
 * state and rotates the operation id. LOCK serialises preference updates between the two.
 * register2 and PushSetupTask capture the member id, session generation and operation id, then
 * check them again with checkIdentity after each slow step. As a result, work that outlives a
 * logout, a user switch or a disable fails with 409 instead of storing stale data.
 */
package app.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import app.tasks.MultiTaskRunnable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calvinor.app.NativePushWorker;

public abstract class NativePush {
	/**
	 * Held only around preference reads and writes; the token wait and the HTTP calls run outside
	 * it, so disable can interleave with them.
	 */
	public static final Object LOCK = new Object();
	public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Only installationId survives the clear, so a later enable reuses the same installation id.
	 * The fresh random operation id makes every checkIdentity started with the old id fail. With
	 * enabled set to false, register2's error handler will ask the server to drop a subscription
	 * created meanwhile.
	 */
	public static void disable(Context context) {
		synchronized (LOCK) {
			SharedPreferences prefs = getPrefs(context);
			String installationId = prefs.getString("installationId", "");
			Context appContext = context.getApplicationContext();
			SharedPreferences nativePrefs = appContext.getSharedPreferences("native_push", 0);
			nativePrefs.edit().clear().putString("installationId", installationId).putString("operation", UUID.randomUUID().toString()).putBoolean("enabled", false).commit();
			new z.u_2(context).b.cancelAll();
			t0.q_2 workManager = t0.q_2.e0(context);
			s0.k_2 workSpecDao = workManager.j.m;
			String cancelByTagPrefix = "CancelWorkByTag_";
			String nativePush = "native-push";
			// Produces "CancelWorkByTag_native-push", built from the same tag that enqueueSync
			// adds to each request.
			String cancelByTagName = cancelByTagPrefix.concat(nativePush);
			C0.p_2 executor = (C0.p_2) workManager.l.g;
			E2.h.d(executor, "workManagerImpl.workTask…ecutor.serialTaskExecutor");
			C0.d_2 canceller = new C0.d_2(0, workManager);
			R1.b_2.q(workSpecDao, cancelByTagName, executor, canceller);
			// Firebase Messaging is touched only when R1.g_2.b() is non-empty, the same condition
			// that register2 and getStatusMessage test first.
			boolean firebaseConfigured = !R1.g_2.b().isEmpty();
			if (firebaseConfigured) {
				FirebaseMessaging.c().g(false);
			}
		}
	}

	public static void ensureChannel(Context context) {
		// Notification channels exist only from API 26, so older versions skip this entirely.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel ch = I.c_2.y();
			I.c_2.B(ch);
			I.c_2.C(ch);
			I.c_2.D(ch);
			context.getSystemService(NotificationManager.class).createNotificationChannel(ch);
		}
	}

	public static void enqueueSync(Context context, s0.i policy, String purpose) {
		Class workerClass = NativePushWorker.class;
		g0.k_2 workerBuilder = new g0.k_2(workerClass);
		B0.o_2 workSpec = (B0.o_2) workerBuilder.c;
		workSpec.e_2 = policy;
		Object networkType = C0.m_2.b;
		LinkedHashSet contentTriggers = new LinkedHashSet();
		C0.m_2 constraints = new C0.m_2(null);
		Set contentUriTriggers = s2.f_2.d0(contentTriggers);
		s0.d_2 constraintsConfig = new s0.d_2(constraints, 2, false, false, false, false, -1L, -1L, contentUriTriggers);
		((B0.o_2) workerBuilder.c).j = constraintsConfig;
		LinkedHashSet tags = (LinkedHashSet) workerBuilder.d;
		// The tag disable uses to target this work.
		tags.add("native-push");
		TimeUnit seconds = TimeUnit.SECONDS;
		boolean enabled = true;
		E2.h.e(seconds, "timeUnit");
		workerBuilder.a = enabled;
		B0.o_2 workSpec2 = (B0.o_2) workerBuilder.c;
		workSpec2.l = 1;
		long delayMillis = seconds.toMillis(10);
		String tag = B0.o_2.y;
		long max = 18000000L;
		long min = 10000L;
		if (delayMillis > max) {
			s0.v_2.e().h(tag, "Backoff delay duration exceeds maximum value");
		}
		if (delayMillis < min) {
			s0.v_2.e().h(tag, "Backoff delay duration less than minimum value");
		}
		// Clamp the backoff delay into [min, max]
		long clampedDelay = Math.max(min, delayMillis);
		// With the fixed 10 seconds: max(10000, 10000) = 10000, which is ≤ 18000000, so m becomes
		// 10000 and neither warning above fires. A 6-hour delay (21600000) would be capped at
		// 18000000.
		if (clampedDelay <= max) {
			max = clampedDelay;
		}
		workSpec2.m = max;
		B0.o_2 workSpec3 = (B0.o_2) workerBuilder.c;
		workSpec3.q = true;
		workSpec3.r = 1;
		E2.h.e(context, "context");
		t0.q_2 workManager = t0.q_2.e0(context);
		String prefix = "native-push-".concat(purpose);
		// Purpose "token" passes 1 and any other purpose passes 2. Each purpose also gets its own
		// unique name, for example "native-push-token".
		int policyInt = !"token".equals(purpose) ? 2 : 1;
		s0.w_2 workRequest = workerBuilder.a();
		E2.h.e(prefix, "uniqueWorkName");
		List requests = f1.a_2.F(workRequest);
		t0.n_2 continuation = new t0.n_2(workManager, prefix, policyInt, requests);
		continuation.E();
	}

	public static String getOperation(Context context) {
		return getPrefs(context).getString("operation", "");
	}

	/**
	 * Returns false if POST_NOTIFICATIONS is denied on API 33+, if areNotificationsEnabled reports
	 * false, or if the channel from I.c_2.z exists with importance NONE. A missing channel does
	 * not block.
	 */
	public static boolean canNotify(Context context) {
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT >= 33) {
			permissionGranted = context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == android.content.pm.PackageManager.PERMISSION_GRANTED;
		}
		if (!permissionGranted) return false;
		z.u_2 manager = new z.u_2(context);
		boolean enabled = manager.b.areNotificationsEnabled();
		if (!enabled) return false;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager systemManager = context.getSystemService(NotificationManager.class);
			NotificationChannel channel = I.c_2.z(systemManager);
			if (channel != null) {
				int importance = I.c_2.z(context.getSystemService(NotificationManager.class)).getImportance();
				int importanceNone = NotificationManager.IMPORTANCE_NONE;
				if (importance == importanceNone) return false;
			}
		}
		return true;
	}

	public static SharedPreferences getPrefs(Context context) {
		// Always goes through the application context, so every caller reads the same private file
		// whatever Context it holds.
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences("native_push", 0);
		return prefs;
	}

	/**
	 * Fails if memberId is empty, the stored generation or member differs from the captured value,
	 * the operation id has been rotated by disable, or enabled is false. Callers must capture
	 * these values before any slow step for the check to detect changes.
	 */
	public static void checkIdentity(Context context, String memberId, String generation, String operation) throws ApiException {
		SessionStore sessions = new SessionStore(context);
		if (memberId.isEmpty() || !generation.equals(sessions.loadSession().c) || !memberId.equals(sessions.memberId())
				|| !operation.equals(getOperation(context))
				|| !context.getApplicationContext().getSharedPreferences("native_push", 0).getBoolean("enabled", false)) {
			throw new ApiException(409, "STAFF_IDENTITY_CHANGED", "Вход или настройки уведомлений изменились.");
		}
	}

	public static String getStatusMessage(Context context) {
		// Checks run in order: build configuration, Android permission, then the local enabled
		// flag. The server-check message appears only when all three pass.
		boolean firebaseEmpty = R1.g_2.b().isEmpty();
		if (firebaseEmpty) return "Push ещё не настроены для этой сборки";
		boolean canNotify = canNotify(context);
		if (!canNotify) return "Android запрещает уведомления. Включите их в настройках приложения.";
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("native_push", 0);
		boolean enabled = prefs.getBoolean("enabled", false);
		if (!enabled) return "Уведомления на этом телефоне выключены";
		return "Проверяем регистрацию телефона на сервере…";
	}

	public static void register2(Context context, ApiClient apiClient) throws InterruptedException, ExecutionException, TimeoutException, ApiException, JSONException {
		boolean notConfigured = R1.g_2.b().isEmpty();
		if (notConfigured) throw new ApiException(503, "FIREBASE_CONFIG", "Системные уведомления ещё не настроены.");
		boolean cannotNotify = !canNotify(context);
		if (cannotNotify) throw new ApiException(403, "PUSH_PERMISSION", "Разрешите уведомления в настройках Android.");
		SessionStore sessions = new SessionStore(context);
		String memberId = sessions.memberId();
		SessionData data = sessions.loadSession();
		String generation = data.c;
		// Read before LOCK is taken; if disable runs in between, the id changes and the first
		// checkIdentity inside the lock throws.
		String operation = getPrefs(context).getString("operation", "");
		String installationId;
		synchronized (LOCK) {
			checkIdentity(context, memberId, generation, operation);
			Context appContext = context.getApplicationContext();
			SharedPreferences prefs = appContext.getSharedPreferences("native_push", 0);
			String installationIdKey = "installationId";
			installationId = prefs.getString(installationIdKey, "");
			boolean empty = installationId.isEmpty();
			// Created once and kept by disable, so every later subscription from this install
			// sends the same installationId.
			if (empty) {
				String newId = UUID.randomUUID().toString();
				installationId = newId;
				Context appContext2 = context.getApplicationContext();
				SharedPreferences prefs2 = appContext2.getSharedPreferences("native_push", 0);
				prefs2.edit().putString(installationIdKey, newId).commit();
			}
			FirebaseMessaging messaging = FirebaseMessaging.c();
			messaging.g(true);
		}
		FirebaseMessaging messaging2 = FirebaseMessaging.c();
		p1.m_2 tokenTask;
		boolean apiDisabled = messaging2.d.q();
		if (apiDisabled) {
			IllegalStateException error = new IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest.");
			tokenTask = f1.a_2.u(error);
		} else {
			p1.h taskCompletionSource = new p1.h();
			MultiTaskRunnable runnableJv = new MultiTaskRunnable(19, messaging2, taskCompletionSource);
			Executor executor = messaging2.g;
			executor.execute(runnableJv);
			tokenTask = taskCompletionSource.a;
		}
		String tokenResult = (String) f1.a_2.h(tokenTask, 30L);
		Object[] bodyArgs = {"action", "subscribe", "installationId", installationId, "token", tokenResult};
		// The token was awaited outside LOCK, so identity is checked again before anything is sent
		// to the server.
		checkIdentity(context, memberId, generation, operation);
		JSONObject requestBody = UiUtils.jsonOf(bodyArgs);
		JSONObject response = apiClient.requestJson("POST", "/api/notifications/native-push", requestBody, memberId);
		try {
			synchronized (LOCK) {
				// Checked a third time under LOCK so that storing the result cannot race with
				// disable. The server must also echo the same userId, or the response is rejected
				// with 409.
				checkIdentity(context, memberId, generation, operation);
				String userId = response.optString("userId");
				boolean valid = memberId.equals(userId);
				if (!valid) {
					throw new ApiException(409, "STAFF_IDENTITY_CHANGED", "Вход или настройки уведомлений изменились.");
				}
				Context appContext3 = context.getApplicationContext();
				SharedPreferences prefs3 = appContext3.getSharedPreferences("native_push", 0);
				String subscriptionId = response.getString("id");
				// Subscription id, member and generation are written in one commit so they always
				// describe the same subscription.
				prefs3.edit().putString("subscriptionId", subscriptionId).putString("memberId", memberId).putString("generation", generation).commit();
			}
		} catch (ApiException ex) {
			// Push was switched off meanwhile for the same user: drop the new server subscription
			Context appContext4 = context.getApplicationContext();
			SharedPreferences prefs4 = appContext4.getSharedPreferences("native_push", 0);
			boolean enabled = prefs4.getBoolean("enabled", false);
			// Cleanup runs only when push is now disabled and the same member and generation are
			// still active; after a logout or user switch it is skipped. Errors from the disable
			// request are swallowed, so the original 409 is always what the caller receives.
			if (!enabled) {
				SessionData newData = sessions.loadSession();
				String newGeneration = newData.c;
				boolean generationSame = generation.equals(newGeneration);
				if (generationSame) {
					String newMemberId = sessions.memberId();
					boolean memberSame = memberId.equals(newMemberId);
					if (memberSame) {
						try {
							String id = response.getString("id");
							Object[] cancelArgs = {"action", "disable", "id", id};
							JSONObject cancelBody = UiUtils.jsonOf(cancelArgs);
							apiClient.requestJson("POST", "/api/notifications/native-push", cancelBody, memberId);
						} catch (Exception ignored) {
						}
					}
				}
			}
			throw ex;
		}
	}
}
