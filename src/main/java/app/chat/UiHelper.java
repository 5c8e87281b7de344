package app.chat;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

/** UiUtils under the names ConversationScreen and ImageActivity use; the two names UiUtils holds swapped. */
public abstract class UiHelper extends UiUtils {

    public static LinearLayout createColumn(Context context) {
        return createVerticalLayout(context);
    }

    public static MaterialButton createButton(Context context, String str, Runnable runnable) {
        return createColumn(context, str, runnable);
    }
}
