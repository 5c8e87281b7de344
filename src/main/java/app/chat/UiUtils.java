/*
 * Static helpers that build the app's views in code, plus small JSON and formatting helpers for
 * rendering chat data. View builders take a Context and return unattached views, except addSpacer
 * and addStretched, which add to a given layout. Paddings, heights, radii and line spacing are
 * given in dp and converted with dp before reaching Android calls that expect pixels, while text
 * sizes go straight to setTextSize as sp.
 */
package app.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.listeners.ClickDispatcher;
import androidx.appcompat.widget.AppCompatEditText;

public abstract class UiUtils {

  /**
   * Palette for the builders below: ACCENT and SURFACE for accent buttons, TEXT_DARK and TEXT_HINT
   * for text and hints, BORDER for input outlines.
   */
  public static final int ACCENT = Color.rgb(103, 59, 212);
  public static final int SURFACE = Color.rgb(245, 242, 252);
  public static final int CHIP_BG = Color.rgb(237, 230, 252);

  public static final int TEXT_DARK = Color.rgb(44, 29, 73);
  public static final int TEXT_HINT = Color.rgb(116, 105, 136);

  public static final int BORDER = Color.rgb(229, 220, 244);
  public static final int ERROR_RED = Color.rgb(177, 35, 31);

  public static int dp(Context context, int dp) {
    // Rounds to the nearest pixel, e.g. 14 dp at density 2.625 is 36.75, which gives 37.
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  public static void addSpacer(LinearLayout linearLayout, int heightDp) {
    View view = new View(linearLayout.getContext());
    // The spacer is 1 px wide with a dp height, so it adds vertical space in a vertical layout.
    linearLayout.addView(view, new LinearLayout.LayoutParams(1, dp(linearLayout.getContext(), heightDp)));
  }

  public static TextView createText(Context context, String text, int sizeSp, int color) {
    TextView textView = new TextView(context);
    textView.setText(text);
    // The one-argument setTextSize takes sp, so sizeSp is not converted with dp.
    textView.setTextSize(sizeSp);
    textView.setTextColor(color);
    // Adds 2 dp between lines on top of the normal 1.0 multiplier.
    textView.setLineSpacing(dp(context, 2), 1.0f);
    return textView;
}

public static TextView createHeading(Context context, String text) {
    TextView textView = createText(context, text, 23, TEXT_DARK);
    // A null typeface with BOLD keeps the default family in its bold style.
    textView.setTypeface(null, Typeface.BOLD);
    return textView;
  }

  public static LinearLayout createRow(Context context) {
    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
    linearLayout.setGravity(Gravity.CENTER_VERTICAL);
    return linearLayout;
}

  public static LinearLayout createVerticalLayout(Context context) {
    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    return linearLayout;
  }

public static void addStretched(LinearLayout linearLayout, TextView textView) {
    // Width 0 with weight 1 lets the text take the remaining width of the row.
    linearLayout.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
  }

  public static MaterialButton createButton(Context context, String text, Runnable action) {
    MaterialButton materialButton = new MaterialButton(context, null);
    materialButton.setText(text);
    // Keeps the label's case as written instead of upper-casing it.
    materialButton.setAllCaps(false);
    materialButton.setMinHeight(dp(context, 48));
    materialButton.setOnClickListener(new ClickDispatcher(5, action));
    return materialButton;
}

public static MaterialButton createAccentButton(Context context, String text, Runnable action) {
    MaterialButton materialButton = createButton(context, text, action);
    materialButton.setBackgroundTintList(ColorStateList.valueOf(SURFACE));
    materialButton.setTextColor(ACCENT);
    return materialButton;
}

public static AppCompatEditText createInput(Context context, String hint, boolean password) {
    // With defStyleAttr 0 no theme edit-text style is applied, so the background, padding and
    // height set below define its look.
    AppCompatEditText textInput = new AppCompatEditText(context, null, 0);
    textInput.setTextSize(16.0f);
    textInput.setTextColor(TEXT_DARK);
    textInput.setHintTextColor(TEXT_HINT);
    textInput.setHint(hint);
    int horizontal = dp(context, 14);
    int vertical = dp(context, 12);
    textInput.setPadding(horizontal, vertical, horizontal, vertical);
    // White fill, 12 dp corners and a 1 dp BORDER outline.
    textInput.setBackground(roundedBox(Color.WHITE, dp(context, 12), BORDER, dp(context, 1)));
    if (password) {
        // The password variation masks the typed characters.
        textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
    textInput.setMinimumHeight(dp(context, 52));
    return textInput;
}

public static String optText(String key, JSONObject json) {
    // Without the isNull check, optString would return the text null for a JSON null; a null json
    // also gives an empty string.
    if (json == null || json.isNull(key)) {
      return "";
    }
    // Non-string values come back in string form, e.g. the number 5 becomes "5".
    return json.optString(key, "");
  }

  /**
   * A missing or non-array value gives a new empty array. json must not be null.
   */
  public static JSONArray optArray(String key, JSONObject json) {
    JSONArray array = json.optJSONArray(key);
    // The fresh array is not put into json, so adding to it leaves json unchanged.
    return array == null ? new JSONArray() : array;
  }

  public static final String formatDate(long millis) {
    if (millis <= 0) {
      return "";
    }
    // Prints day and month, then 24-hour time, with no year, in the device time zone; a new
    // formatter is made on each call.
    return new SimpleDateFormat("dd.MM · HH:mm", Locale.forLanguageTag("ru")).format(new Date(millis));
  }

  public static String platformLabel(String platform) {
    // platform must not be null. Any unknown platform falls back to "Сайт".
    switch (platform) {
      case "vk":
        return "ВКонтакте";
      case "max":
        return "MAX";
      case "telegram":
        return "Telegram";
      case "instagram":
        return "Instagram";
      case "avito":
        return "Авито";
      default:
        return "Сайт";
    }
  }

  /**
   * Takes alternating keys and values, with keys passed through String.valueOf. A later duplicate
   * key replaces the earlier value. The argument count must be even, otherwise reading the missing
   * last value throws ArrayIndexOutOfBoundsException.
   */
  public static JSONObject jsonOf(Object... keysAndValues) {
    JSONObject json = new JSONObject();
    int i = 0;
    while (i < keysAndValues.length) {
      try {
        json.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        i += 2;
      } catch (JSONException e) {
        // Turns the checked JSONException, such as one from a NaN number value, into an unchecked
        // exception so callers need no try.
        throw new IllegalArgumentException(e);
      }
    }
    return json;
}

public static GradientDrawable roundedBox(int fillColor, int radius, int strokeColor, int strokeWidth) {
    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setColor(fillColor);
    // The radius is in pixels, so callers pass values already converted with dp.
    gradientDrawable.setCornerRadius(radius);
    // With a non-positive width no border is drawn and strokeColor is ignored.
    if (strokeWidth > 0) {
      gradientDrawable.setStroke(strokeWidth, strokeColor);
    }
    return gradientDrawable;
}

public static void setPaddingDp(View view, int paddingDp) {
    // One dp-converted value is used for all four sides.
    int dp = dp(view.getContext(), paddingDp);
    view.setPadding(dp, dp, dp, dp);
  }
}
