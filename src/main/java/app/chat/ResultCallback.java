/*
 * Handles results delivered to the activity. Kind 0 passes picked URIs on, and kind 1 passes
 * pendingUri on when the boolean result is true. Every other kind handles the answer to a
 * notification permission request. Each branch acts only if the generation stored when the request
 * began still equals navigationGeneration and the stored member id equals the current session's. A
 * result that arrives after navigation or a login change is therefore dropped.
 */
package app.chat;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

import ru.calvinor.app.MainActivity;

public final class ResultCallback implements d.b_2 {
    public final int kind;
    public final MainActivity activity;

    public ResultCallback(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void a(Object obj) {
        MainActivity mainActivity;
        switch (this.kind) {
            case 0: {
                mainActivity = this.activity;
                List<Uri> list = (List) obj;
                // activeScreen is cleared before the checks, so a stale result still uses up the
                // waiting callback without calling it.
                ChatCallback chatCallback = mainActivity.activeScreen;
                if (chatCallback != null) {
                    mainActivity.activeScreen = null;
                    if (mainActivity.pickerGeneration == mainActivity.navigationGeneration && mainActivity.pickerMemberId.equals(new SessionStore(mainActivity).loadSession().memberId)) {
                        chatCallback.accept(list);
                        break;
                    }
                }
                break;
            }
            case 1: {
                mainActivity = this.activity;
                boolean booleanValue = ((Boolean) obj).booleanValue();
                ChatCallback chatCallback = mainActivity.activeScreen;
                if (chatCallback != null) {
                    mainActivity.activeScreen = null;
                    if (mainActivity.pickerGeneration == mainActivity.navigationGeneration && mainActivity.pickerMemberId.equals(new SessionStore(mainActivity).loadSession().memberId)) {
                        List list2;
                        Uri uri;
                        // A false result or a missing pendingUri still calls the callback, but
                        // with an empty list.
                        if (booleanValue && (uri = mainActivity.pendingUri) != null) {
                            list2 = Collections.singletonList(uri);
                        } else {
                            list2 = Collections.emptyList();
                        }
                        chatCallback.accept(list2);
                        break;
                    }
                }
                break;
            }
            default: {
                mainActivity = this.activity;
                boolean booleanValue = ((Boolean) obj).booleanValue();
                if (mainActivity.permissionGeneration == mainActivity.navigationGeneration && mainActivity.permissionMemberId.equals(new SessionStore(mainActivity).loadSession().memberId)) {
                    // When permission is granted, the app registers for push. When it is denied, a
                    // toast points the user to the profile.
                    if (booleanValue) {
                        mainActivity.registerPush();
                        break;
                    } else {
                        mainActivity.showToast("Уведомления выключены. Их можно включить в профиле.");
                    }
                }
                break;
            }
        }
    }
}
