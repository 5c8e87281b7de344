/*
 * Delivers asynchronous results back to MainActivity, with kind choosing the branch. Kinds 0 and 1
 * complete the activity's stored pendingRequest consumer at most once. They feed it only if the
 * navigation token and session generation still match those recorded when the request began. Kind 0
 * passes its list of URIs through, and kind 1 turns a Boolean into either the stored pendingUri as
 * a one-item list or an empty list. Any other kind reacts to a Boolean by registering push or
 * showing a toast.
 */
package app.chat;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

import ru.calvinor.app.MainActivity;

public final class MainActivityCallback implements androidx.activity.result.ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object value) {
        switch (this.kind) {
            case 0:
                List<Uri> uris = (List<Uri>) value;
                ChatEventConsumer pending = activity.pendingRequest;
                if (pending != null) {
                    // Cleared before the checks, so a stale result still drops the consumer
                    // instead of leaving it for a later result.
                    activity.pendingRequest = null;
                    if (activity.pickRequestToken == activity.navigationToken) {
                        // The session generation is read fresh from SessionStore, so a result that
                        // arrives after an account switch is dropped.
                        if (activity.pickRequestGeneration.equals(new SessionStore(activity).loadSession().generation)) {
                            pending.accept(uris);
                        }
                    }
                }
                return;
            case 1:
                Boolean granted = (Boolean) value;
                ChatEventConsumer pending2 = activity.pendingRequest;
                if (pending2 != null) {
                    activity.pendingRequest = null;
                    if (activity.pickRequestToken == activity.navigationToken) {
                        if (activity.pickRequestGeneration.equals(new SessionStore(activity).loadSession().generation)) {
                            List<Uri> emptyList = Collections.EMPTY_LIST;
                            // A denied result and a missing pendingUri both yield the empty list,
                            // so in this branch the consumer is always called exactly once.
                            if (!granted || activity.pendingUri == null) {
                                pending2.accept(emptyList);
                            } else {
                                pending2.accept(Collections.singletonList(activity.pendingUri));
                            }
                        }
                    }
                }
                return;
            default:
                Boolean allowed = (Boolean) value;
                // This branch compares the permission request's token and generation, not the pick
                // request's used above; on a mismatch nothing happens.
                if (activity.permissionRequestToken == activity.navigationToken) {
                    if (activity.permissionRequestGeneration.equals(new SessionStore(activity).loadSession().generation)) {
                        if (allowed) {
                            activity.registerPush();
                        } else {
                            activity.showToast("Уведомления выключены. Их можно включить в профиле.");
                        }
                    }
                }
                return;
        }
    }
}
