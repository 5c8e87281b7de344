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

    public static MaterialButton createRow(Context context, String str, Runnable runnable) {
        return createAccentButton(context, str, runnable);
    }

    public static TextView textView(Context context, String str, int sizeSp, int color) {
        return createText(context, str, sizeSp, color);
    }

    public static TextView label(Context context, String str, int sizeSp, int color) {
        return createText(context, str, sizeSp, color);
    }

    public static TextView createLabel(Context context, String str, int sizeSp, int color) {
        return createText(context, str, sizeSp, color);
    }

    public static TextView createHeading(Context context, String str) {
        return createRow(context, str);
    }

    public static TextView titleLabel(Context context, String str) {
        return createRow(context, str);
    }

    public static AppCompatEditText editText(Context context, String str, boolean z) {
        return createInput(context, str, z);
    }

    public static AppCompatEditText inputArea(Context context, String str, boolean z) {
        return createInput(context, str, z);
    }

    public static MaterialButton primaryButton(Context context, String str, Runnable runnable) {
        return createButton(context, str, runnable);
    }

    public static MaterialButton createTextButton(Context context, String str, Runnable runnable) {
        return createAccentButton(context, str, runnable);
    }

    public static MaterialButton outlinedButton(Context context, String str, Runnable runnable) {
        return createAccentButton(context, str, runnable);
    }

    public static void addGap(LinearLayout linearLayout, int heightDp) {
        addSpacer(linearLayout, heightDp);
    }

    public static void addWeighted(LinearLayout linearLayout, TextView textView) {
        addStretched(linearLayout, textView);
    }

    public static void setTopSpacing(View view, int i) {
        setPaddingDp(view, i);
    }

    public static void addSpacing(View view, int i) {
        setPaddingDp(view, i);
    }

    public static void pad(View view, int i) {
        setPaddingDp(view, i);
    }

    public static GradientDrawable roundedBackground(int i, int i2, int i3, int i4) {
        return roundedBox(i, i2, i3, i4);
    }

    public static GradientDrawable roundRect(int i, int i2, int i3, int i4) {
        return roundedBox(i, i2, i3, i4);
    }

    public static JSONObject objectOf(Object... objArr) {
        return jsonOf(objArr);
    }

    public static JSONArray getArray(String str, JSONObject jSONObject) {
        return optArray(str, jSONObject);
    }

    public static JSONArray arrayOf(String str, JSONObject jSONObject) {
        return optArray(str, jSONObject);
    }

    public static JSONArray getJsonArray(String str, JSONObject jSONObject) {
        return optArray(str, jSONObject);
    }

    public static String readString(String str, JSONObject jSONObject) {
        return optText(str, jSONObject);
    }

    public static String readText(String str, JSONObject jSONObject) {
        return optText(str, jSONObject);
    }

    public static String optString(String str, JSONObject jSONObject) {
        return optText(str, jSONObject);
    }

    public static String getString(String str, JSONObject jSONObject) {
        return optText(str, jSONObject);
    }

    public static String getStringField(String str, JSONObject jSONObject) {
        return optText(str, jSONObject);
    }

    public static String formatTime(long j) {
        return formatDate(j);
    }

    public static String formatExpiry(long j) {
        return formatDate(j);
    }

    public static String describeChannel(String str) {
        return platformLabel(str);
    }

    public static String labelFor(String str) {
        return platformLabel(str);
    }
}
