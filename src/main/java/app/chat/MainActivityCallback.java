/*
 * Delivers asynchronous results back to MainActivity, with kind choosing the branch. Kinds 0 and 1
 * complete the activity's stored pendingRequest consumer at most once. They feed it only if the
 * navigation token and signed-in member still match those recorded when the request began. Kind 0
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
                MainActivity activity = this.activity;
                List<Uri> uris = (List<Uri>) value;
                ChatEventConsumer pending = activity.pendingRequest;
                if (pending != null) {
                    // Cleared before the checks, so a stale result still drops the consumer
                    // instead of leaving it for a later result.
                    activity.pendingRequest = null;
                    if (activity.selectedTabIndex == activity.navigationToken) {
                        // The member is read fresh from AccountStore, so a result that arrives
                        // after an account switch is dropped.
                        if (activity.pendingMemberId.equals(new AccountStore(activity).identity().memberId)) {
                            pending.accept(uris);
                        }
                    }
                }
                return;
            case 1:
                MainActivity activity2 = this.activity;
                Boolean granted = (Boolean) value;
                ChatEventConsumer pending2 = activity2.pendingRequest;
                if (pending2 != null) {
                    activity2.pendingRequest = null;
                    if (activity2.selectedTabIndex == activity2.navigationToken) {
                        if (activity2.pendingMemberId.equals(new AccountStore(activity2).identity().memberId)) {
                            List<Uri> emptyList = Collections.EMPTY_LIST;
                            // A denied result and a missing pendingUri both yield the empty list,
                            // so in this branch the consumer is always called exactly once.
                            if (!granted || activity2.pendingUri == null) {
                                pending2.accept(emptyList);
                            } else {
                                pending2.accept(Collections.singletonList(activity2.pendingUri));
                            }
                        }
                    }
                }
                return;
            default:
                MainActivity activity3 = this.activity;
                Boolean allowed = (Boolean) value;
                // This branch compares selectedFilterIndex and pendingLinkId, not the tab index
                // and pending member used above; on a mismatch nothing happens.
                if (activity3.selectedFilterIndex == activity3.navigationToken) {
                    if (activity3.pendingLinkId.equals(new AccountStore(activity3).identity().memberId)) {
                        if (allowed) {
                            activity3.registerPush();
                        } else {
                            activity3.showToast("Уведомления выключены. Их можно включить в профиле.");
                        }
                    }
                }
                return;
        }
    }
}
