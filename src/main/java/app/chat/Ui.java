package app.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** UiUtils under the names the inbox adapter and its filter dialog use. */
public abstract class Ui extends UiUtils {

    public static final int accentColor = ACCENT;
    public static final int highlightColor = CHIP_BG;
    public static final int mutedColor = TEXT_HINT;
    public static final int textColor = TEXT_DARK;

    public static LinearLayout verticalLayout(Context context) {
        return createVerticalLayout(context);
    }

    public static LinearLayout horizontalLayout(Context context) {
        return createRow(context);
    }

    public static void applyPadding(View view, int paddingDp) {
        setPaddingDp(view, paddingDp);
    }

    public static void addSpace(LinearLayout linearLayout, int heightDp) {
        addSpacer(linearLayout, heightDp);
    }

    public static void addWeighted(LinearLayout linearLayout, TextView textView) {
        addStretched(linearLayout, textView);
    }

    public static GradientDrawable roundedBackground(int fillColor, int radius, int strokeColor, int strokeWidth) {
        return roundedBox(fillColor, radius, strokeColor, strokeWidth);
    }

    public static String formatTime(long millis) {
        return formatDate(millis);
    }

    public static String channelLabel(String platform) {
        return platformLabel(platform);
    }
}
