package app.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.appcompat.widget.AppCompatEditText;

/** UiUtils (through UiHelper) under the names MainActivity and the screens it builds use. */
public abstract class ViewFactory extends UiHelper {

    public static final int titleColor = TEXT_DARK, textColor = TEXT_DARK, TEXT_COLOR = TEXT_DARK;
    public static final int secondaryColor = TEXT_HINT, mutedColor = TEXT_HINT, mutedTextColor = TEXT_HINT,
            SECONDARY_TEXT_COLOR = TEXT_HINT;
    public static final int outlineColor = BORDER, borderColor = BORDER;
    public static final int highlightColor = CHIP_BG, accentColor = CHIP_BG;
    public static final int labelColor = ACCENT, ACCENT_COLOR = ACCENT;
    public static final int INACTIVE_COLOR = SURFACE, backgroundColor = SURFACE;
    public static final int bodyColor = ERROR_RED;

    public static LinearLayout verticalLayout(Context context) {
        return createVerticalLayout(context);
    }

    public static LinearLayout card(Context context) {
        return createVerticalLayout(context);
    }

    public static LinearLayout horizontalLayout(Context context) {
        return createRow(context);
    }

    public static TextView textView(Context context, String text, int sizeSp, int color) {
        return createText(context, text, sizeSp, color);
    }

    public static TextView label(Context context, String text, int sizeSp, int color) {
        return createText(context, text, sizeSp, color);
    }

    public static TextView createLabel(Context context, String text, int sizeSp, int color) {
        return createText(context, text, sizeSp, color);
    }

    public static TextView titleLabel(Context context, String text) {
        return createHeading(context, text);
    }

    public static AppCompatEditText editText(Context context, String hint, boolean password) {
        return createInput(context, hint, password);
    }

    public static AppCompatEditText inputArea(Context context, String hint, boolean password) {
        return createInput(context, hint, password);
    }

    public static MaterialButton primaryButton(Context context, String text, Runnable action) {
        return createButton(context, text, action);
    }

    public static MaterialButton createTextButton(Context context, String text, Runnable action) {
        return createAccentButton(context, text, action);
    }

    public static MaterialButton outlinedButton(Context context, String text, Runnable action) {
        return createAccentButton(context, text, action);
    }

    public static void addGap(LinearLayout linearLayout, int heightDp) {
        addSpacer(linearLayout, heightDp);
    }

    public static void addWeighted(LinearLayout linearLayout, TextView textView) {
        addStretched(linearLayout, textView);
    }

    public static void setTopSpacing(View view, int paddingDp) {
        setPaddingDp(view, paddingDp);
    }

    public static void addSpacing(View view, int paddingDp) {
        setPaddingDp(view, paddingDp);
    }

    public static void pad(View view, int paddingDp) {
        setPaddingDp(view, paddingDp);
    }

    public static GradientDrawable roundedBackground(int fillColor, int radius, int strokeColor, int strokeWidth) {
        return roundedBox(fillColor, radius, strokeColor, strokeWidth);
    }

    public static GradientDrawable roundRect(int fillColor, int radius, int strokeColor, int strokeWidth) {
        return roundedBox(fillColor, radius, strokeColor, strokeWidth);
    }

    public static JSONObject objectOf(Object... keysAndValues) {
        return jsonOf(keysAndValues);
    }

    public static JSONArray getArray(String key, JSONObject json) {
        return optArray(key, json);
    }

    public static JSONArray arrayOf(String key, JSONObject json) {
        return optArray(key, json);
    }

    public static JSONArray getJsonArray(String key, JSONObject json) {
        return optArray(key, json);
    }

    public static String readString(String key, JSONObject json) {
        return optText(key, json);
    }

    public static String readText(String key, JSONObject json) {
        return optText(key, json);
    }

    public static String optString(String key, JSONObject json) {
        return optText(key, json);
    }

    public static String getString(String key, JSONObject json) {
        return optText(key, json);
    }

    public static String getStringField(String key, JSONObject json) {
        return optText(key, json);
    }

    public static String formatTime(long millis) {
        return formatDate(millis);
    }

    public static String formatExpiry(long millis) {
        return formatDate(millis);
    }

    public static String describeChannel(String platform) {
        return platformLabel(platform);
    }

    public static String labelFor(String platform) {
        return platformLabel(platform);
    }
}
