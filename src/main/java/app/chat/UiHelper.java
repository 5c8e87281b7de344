package app.chat;

import android.content.Context;
import android.widget.LinearLayout;

/** UiUtils under the names ConversationScreen and ImageActivity use. */
public abstract class UiHelper extends UiUtils {

    public static LinearLayout createColumn(Context context) {
        return createVerticalLayout(context);
    }
}
