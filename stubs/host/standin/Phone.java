/*
 * STAND-IN for the phone the app runs on: the start command (stubs/host/start.sh). It starts the API
 * stand-in, does the phone's part (Host), starts ru.calvinor.app.Application and MainActivity under
 * Robolectric, then carries out the steps of the file named by -Dstandin.steps, one a line, and
 * prints after each what the screen shows:
 *   tap X | longtap X | type X TEXT (X in double quotes when it has spaces) | back | wait | screen | shot FILE | open URI | open extras k=v ...
 *   pick FILE | push | inbound CONVERSATION TEXT | recreate | offline on|off | elsewhere EMAIL PASSWORD
 * X is a view's text, hint or tag (a dialog's buttons and rows included). The app's own activities
 * come up when the app starts them; any other intent it starts is printed, and so are notifications
 * it posts and toasts it shows. Permission requests are answered as a user who allows them. A picked
 * document comes from a document provider that answers its name, size and type.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import ru.calvinor.app.ImageActivity;
import ru.calvinor.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class Phone {
    private ApiServer api;
    private ActivityController<MainActivity> main;
    private ActivityController<ImageActivity> viewer;
    private final Set<Notification> notificationsShown = Collections.newSetFromMap(new IdentityHashMap<>());
    private android.widget.Toast lastToast;

    @Test
    public void run() throws Exception {
        api = Host.api();
        Host.boot();
        Robolectric.buildContentProvider(Documents.class).create("standin.documents");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        print("start");
        String file = System.getProperty("standin.steps", "");
        List<String> steps = file.isEmpty() ? List.of() : Files.readAllLines(new File(file).toPath());
        for (String step : steps) {
            if (step.isBlank() || step.startsWith("#")) continue;
            try {
                step(step.trim());
            } catch (Throwable e) {
                System.out.println("! " + e);
            }
            settle();
            print(step.trim());
        }
    }

    private Activity front() {
        return viewer != null ? viewer.get() : main.get();
    }

    private void step(String step) throws Exception {
        String[] words = step.split(" ", 3);
        String rest = step.indexOf(' ') < 0 ? "" : step.substring(step.indexOf(' ') + 1);
        switch (words[0]) {
            case "tap": Screen.tap(front(), rest); break;
            case "longtap": Screen.longTap(front(), rest); break;
            case "type": {
                // A target with spaces (a hint) is written in double quotes.
                boolean quoted = rest.startsWith("\"");
                int end = quoted ? rest.indexOf('"', 1) : rest.indexOf(' ');
                String target = end < 0 ? rest : rest.substring(quoted ? 1 : 0, end);
                String text = end < 0 || end + (quoted ? 2 : 1) > rest.length() ? "" : rest.substring(end + (quoted ? 2 : 1));
                Screen.type(front(), target, text);
                break;
            }
            case "back":
                if (viewer != null) viewer.get().getOnBackPressedDispatcher().onBackPressed();
                else main.get().getOnBackPressedDispatcher().onBackPressed();
                break;
            case "wait": case "screen": break;
            case "shot": shot(rest); break;
            case "open": open(rest); break;
            case "pick": pick(rest); break;
            case "push": System.out.println("pushes delivered: " + Host.deliverPushes().size()); break;
            case "inbound": api.inbound(words[1], words.length > 2 ? words[2] : ""); break;
            case "recreate": main.recreate(); break;
            case "offline": api.offline("on".equals(rest)); break;
            case "elsewhere": elsewhere(words[1], words.length > 2 ? words[2] : ""); break;
            default: throw new IllegalArgumentException("unknown step " + words[0]);
        }
    }

    /** A deep link or a notification's intent, as the system hands it to the running activity. */
    private void open(String what) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (what.startsWith("extras")) {
            for (String pair : what.substring(6).trim().split(" ")) {
                int eq = pair.indexOf('=');
                if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        } else {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(what));
        }
        if (viewer != null) closeViewer();
        main.newIntent(intent);
    }

    /** Answers the pending document or camera request with a file from this machine. */
    private void pick(String path) throws Exception {
        ShadowActivity shadow = shadowOf(main.get());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("the app asked for no file");
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        Intent asked = request.intent;
        if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            Uri target = asked.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            List<String> segments = target.getPathSegments();
            File out = new File(new File(main.get().getCacheDir(), segments.get(0)), segments.get(1));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(bytes);
            }
            shadow.receiveResult(asked, Activity.RESULT_OK, new Intent());
        } else {
            Uri uri = Uri.parse("content://standin.documents/" + Uri.encode(new File(path).getName()));
            Documents.files.put(uri, new File(path));
            shadowOf(main.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
            Intent result = new Intent().setData(uri);
            result.setClipData(ClipData.newRawUri("", uri));
            shadow.receiveResult(asked, Activity.RESULT_OK, result);
        }
    }

    /** The phone's document provider: a picked file's name, size and type (from its name). */
    public static class Documents extends ContentProvider {
        static final Map<Uri, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = files.get(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            if (file != null) cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            File file = files.get(uri);
            String type = file == null ? null : URLConnection.guessContentTypeFromName(file.getName());
            return type != null ? type : "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** Another phone signs in as the member and ends the member's other sessions (profile, "Завершить остальные"). */
    private void elsewhere(String email, String password) throws Exception {
        OkHttpClient client = new OkHttpClient();
        MediaType json = MediaType.get("application/json");
        String login = new JSONObject().put("email", email).put("password", password).toString();
        String cookie;
        try (Response response = client.newCall(new Request.Builder().url("https://api.example/api/auth/login")
                .header("Origin", "https://api.example").post(RequestBody.create(login, json)).build()).execute()) {
            cookie = response.header("Set-Cookie");
            if (cookie == null) throw new IllegalStateException("sign-in not finished: " + response.body().string());
            cookie = cookie.split(";")[0];
        }
        String revoke = new JSONObject().put("action", "revoke_others").toString();
        try (Response response = client.newCall(new Request.Builder().url("https://api.example/api/auth/sessions")
                .header("Origin", "https://api.example").header("Cookie", cookie).post(RequestBody.create(revoke, json)).build()).execute()) {
            System.out.println("elsewhere: " + email + " signed in, other sessions ended (" + response.code() + ")");
        }
    }

    private void shot(String path) throws Exception {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (Screen.dialog() != null) Screen.dialog().getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + path);
    }

    private void closeViewer() {
        viewer.pause().stop().destroy();
        viewer = null;
    }

    /** Settles the app, then plays the system's part for what it asked. */
    private void settle() throws Exception {
        Host.settle(main.get());
        if (viewer != null && viewer.get().isFinishing()) closeViewer();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && ImageActivity.class.getName().equals(started.getComponent().getClassName())) {
                viewer = Robolectric.buildActivity(ImageActivity.class, started).setup();
            } else {
                System.out.println("intent: " + started + (started.getDataString() == null ? "" : " " + started.getDataString()));
            }
        }
        String permission = Host.answerPermission(main.get(), true);
        if (permission != null) System.out.println("permission allowed: " + permission);
        Host.settle(main.get());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Not in posting order: each notification the app posted since the last step, once.
        for (Notification n : notifications.getAllNotifications()) {
            if (!notificationsShown.add(n)) continue;
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        lastToast = toast;
    }

    private void print(String step) {
        System.out.println("== " + step + (viewer != null ? "  (image viewer)" : ""));
        System.out.print(Screen.describe(front()));
    }
}
