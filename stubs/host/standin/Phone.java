/*
 * STAND-IN for the phone the app runs on: the start command (stubs/host/start.sh). It starts the API
 * stand-in, does the phone's part (Host), starts ru.calvinor.app.Application and MainActivity under
 * Robolectric, then carries out the steps of the file named by -Dstandin.steps, one a line, and
 * prints after each what the screen shows:
 *   tap X | longtap X | type X TEXT (X in double quotes when it has spaces) | back | wait | screen | shot FILE | open URI | open extras k=v ...
 *   pick FILE | push | inbound CONVERSATION TEXT | recreate
 * X is a view's text, hint or tag (a dialog's buttons and rows included). The app's own activities
 * come up when the app starts them; any other intent it starts is printed, and so are notifications
 * it posts and toasts it shows. Permission requests are answered as a user who allows them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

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
    private int notificationsShown;
    private android.widget.Toast lastToast;

    @Test
    public void run() throws Exception {
        api = Host.api();
        Host.boot();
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
            shadowOf(main.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
            Intent result = new Intent().setData(uri);
            result.setClipData(ClipData.newRawUri("", uri));
            shadow.receiveResult(asked, Activity.RESULT_OK, result);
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
        List<Notification> all = notifications.getAllNotifications();
        for (int i = notificationsShown; i < all.size(); i++) {
            Notification n = all.get(i);
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notificationsShown = all.size();
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        lastToast = toast;
    }

    private void print(String step) {
        System.out.println("== " + step + (viewer != null ? "  (image viewer)" : ""));
        System.out.print(Screen.describe(front()));
    }
}
