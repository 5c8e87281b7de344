/*
 * Performs blocking work selected by mode and returns the result from call(). Modes 0 to 3 issue
 * JSON requests through the activity's ApiClient: customer history, a conversation URL, a room
 * URL, and a profile name update.
 */
package app.chat;

import android.net.Uri;


import java.util.concurrent.Callable;

import ru.calvinor.app.MainActivity;
import androidx.appcompat.widget.AppCompatEditText;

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
                AppCompatEditText handle = (AppCompatEditText) this.argument;
                // The entered name is trimmed before posting, so a field holding only spaces sends
                // an empty name.
                result = activity.authController.postJson("/api/account/profile", UiUtils.jsonOf("name", handle.getText().toString().trim()));
                break;
            }
            default:
                throw new IllegalArgumentException("mode " + mode);
        }
        return result;
    }
}
