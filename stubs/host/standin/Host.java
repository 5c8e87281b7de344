/*
 * STAND-IN for the phone around the app (Robolectric is its host): what Android and Google Play
 * services would do for it. Installs the AndroidKeyStore stand-in, starts the manifest's providers
 * (WorkManager's InitializationProvider, the FileProvider: Robolectric starts none), runs the API
 * server stand-in,
 * hands the server's queued pushes for this phone's messaging token to NativeMessagingService,
 * gives the window on top its focus, and lets background work and the main thread settle. Used by the start command and the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewRootImpl;

import app.chat.NativePushRegistrar;
import ru.calvinor.app.MainActivity;
import ru.calvinor.app.NativeMessagingService;

public final class Host {
    private static ApiServer api;
    private static ShadowActivity.PermissionsRequest answered;

    private Host() {
    }

    /** The API stand-in on 127.0.0.1:443 (started once for the process), back at its seed. */
    public static synchronized ApiServer api() throws Exception {
        if (api == null) api = ApiServer.start(443);
        api.offline(false);
        api.reset();
        return api;
    }

    /** What the phone does before the app's first component starts. */
    public static void boot() throws Exception {
        AndroidKeyStoreProvider.install();
        // The phone is online over Wi-Fi, so work that needs a network (the push checks) may run.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // WorkManager and androidx.startup keep instances in statics that outlive one Robolectric
        // application.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field startup = AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.calvinor.app.androidx-startup");
        ProviderInfo files = app.getPackageManager().getProviderInfo(new ComponentName(app, FileProvider.class), PackageManager.GET_META_DATA);
        files.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(files);
    }

    /** Hands every push the server queued for this phone's messaging token to the app's service. */
    public static List<Map<String, String>> deliverPushes() throws Exception {
        // Play services answer the token on their own thread; the host only reads it.
        String token = Executors.newSingleThreadExecutor().submit(
                () -> Tasks.await(FirebaseMessaging.getInstance().getToken(), 5, TimeUnit.SECONDS)).get(10, TimeUnit.SECONDS);
        List<Map<String, String>> pushes = api.takeDeliveries(token);
        for (Map<String, String> data : pushes) deliver(data);
        return pushes;
    }

    /** One FCM data message (or, with message_type deleted_messages, the report of dropped ones) to the service. */
    public static void deliver(Map<String, String> data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        Robolectric.buildService(NativeMessagingService.class, intent).create().startCommand(0, 1).destroy();
    }

    /** The user's answer to the system's permission prompt, if the app asked; returns what was asked. */
    public static String answerPermission(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return null;
        answered = request;
        String permission = request.requestedPermissions[0];
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return permission;
    }

    /** Runs the main thread, the app's executors and WorkManager until nothing is left to do. */
    public static void settle(MainActivity activity) throws Exception {
        int quiet = 0;
        long deadline = System.currentTimeMillis() + 30_000L;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            // The phone's clock moves on too, so delayed steps (a debounce, the poller) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            boolean busy = busy(activity == null ? null : activity.backgroundExecutor) || flush(NativePushRegistrar.executor) || workRunning();
            if (activity != null && activity.conversationScreen != null) busy |= busy(activity.conversationScreen.renderer.executor);
            if (activity != null && activity.inboxScreen != null) busy |= busy(activity.inboxScreen.loader.executor);
            // The window on top has the focus: the activity's own while no dialog covers it.
            if (activity != null && !activity.hasWindowFocus() && Screen.dialog() == null
                    && activity.getWindow().getDecorView().getViewRootImpl() != null) {
                ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 50 : 20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean busy(ExecutorService executor) {
        if (!(executor instanceof ThreadPoolExecutor)) return false;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    private static boolean flush(ExecutorService executor) throws Exception {
        if (executor.isShutdown()) return false;
        Callable<Boolean> marker = () -> false;
        return executor.submit(marker).get(30, TimeUnit.SECONDS);
    }

    private static boolean workRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(
                WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)).get(10, TimeUnit.SECONDS);
        for (WorkInfo info : work) if (info.getState() == WorkInfo.State.RUNNING || info.getRunAttemptCount() == 0) return true;
        return false;
    }
}
