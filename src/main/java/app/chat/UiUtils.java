package app.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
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

/**
 * Shared colors and view factories. Every size argument is in dp unless it is passed straight to a
 * view.
 */
public abstract class UiUtils {

  public static final int ACCENT = Color.rgb(103, 59, 212);
  public static final int SURFACE = Color.rgb(245, 242, 252);
  public static final int CHIP_BG = Color.rgb(237, 230, 252);

  public static final int TEXT_DARK = Color.rgb(44, 29, 73);
  public static final int TEXT_HINT = Color.rgb(116, 105, 136);

  public static final int BORDER = Color.rgb(229, 220, 244);
  public static final int ERROR_RED = Color.rgb(177, 35, 31);

  /**
   * Rounds to whole pixels, e.g. 14 dp at density 2.75 is 38.5, which becomes 39 px.
   */
  public static int dp(Context context, int i) {
    return Math.round(i * context.getResources().getDisplayMetrics().density);
  }

  public static void addSpacer(LinearLayout linearLayout, int heightDp) {
    View view = new View(linearLayout.getContext());
    // One pixel wide; only the height matters.
    linearLayout.addView(view, new LinearLayout.LayoutParams(1, dp(linearLayout.getContext(), heightDp)));
  }

  public static TextView createText(Context context, String str, int sizeSp, int color) {
    TextView textView = new TextView(context);
    textView.setText(str);
    textView.setTextSize((float) sizeSp);
    textView.setTextColor(color);
    int dp = dp(context, 2);
    textView.setLineSpacing((float) dp, 1.0f);
    return textView;
}

public static TextView createRow(Context context, String str) {
    TextView textView = createText(context, str, 23, TEXT_DARK);
    // Style 1 is Typeface.BOLD.
    textView.setTypeface(null, 1);
    return textView;
  }

  public static LinearLayout createRow(Context context) {
    LinearLayout linearLayout = new LinearLayout(context);
    // 0 is horizontal orientation; gravity 16 is CENTER_VERTICAL.
    linearLayout.setOrientation(0);
    linearLayout.setGravity(16);
    return linearLayout;
}

  public static LinearLayout createVerticalLayout(Context context) {
    LinearLayout linearLayout = new LinearLayout(context);
    // 1 is vertical orientation.
    linearLayout.setOrientation(1);
    return linearLayout;
  }

public static void addStretched(LinearLayout linearLayout, TextView textView) {
    // Width 0 with weight 1 lets the text take the remaining width of the row; -2 is WRAP_CONTENT.
    linearLayout.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
  }

  public static MaterialButton createColumn(Context context, String str, Runnable runnable) {
    MaterialButton materialButton = new MaterialButton(context, (AttributeSet) null);
    materialButton.setText(str);
    materialButton.setAllCaps(false);
    materialButton.setMinHeight(dp(context, 48));
    materialButton.setOnClickListener(new ClickDispatcher(5, runnable));
    return materialButton;
}

public static MaterialButton createAccentButton(Context context, String str, Runnable runnable) {
    MaterialButton materialButton = createColumn(context, str, runnable);
    materialButton.setBackgroundTintList(ColorStateList.valueOf(SURFACE));
    materialButton.setTextColor(ACCENT);
    return materialButton;
}

public static AppCompatEditText createInput(Context context, String str, boolean z) {
    AppCompatEditText textInput = new AppCompatEditText(context, (AttributeSet) null, 0);
    textInput.setTextSize(16.0f);
    textInput.setTextColor(TEXT_DARK);
    textInput.setHintTextColor(TEXT_HINT);
    textInput.setHint(str);
    int dp = dp(context, 14);
    int dp2 = dp(context, 12);
    textInput.setPadding(dp, dp2, dp, dp2);
    // -1 as a color int is opaque white.
    textInput.setBackground(roundedBox(-1, dp(context, 12), BORDER, dp(context, 1)));
    if (z) {
        // 129 is TYPE_CLASS_TEXT with the password variation, so typed characters are masked.
        textInput.setInputType(129);
    }
    textInput.setMinimumHeight(dp(context, 52));
    return textInput;
}

public static String optText(String str, JSONObject jSONObject) {
    // A JSON null yields "" rather than optString's "null" text; a null object also yields "".
    if (jSONObject == null || jSONObject.isNull(str)) {
      return "";
    }
    return jSONObject.optString(str, "");
  }

  /**
   * A missing or non-array value gives a new empty array. jSONObject must not be null.
   */
  public static JSONArray optArray(String str, JSONObject jSONObject) {
    JSONArray jSONArray = jSONObject.optJSONArray(str);
    return jSONArray == null ? new JSONArray() : jSONArray;
  }

  public static final String formatDate(long j) {
    // Zero or negative timestamps are treated as absent.
    if (j <= 0) {
      return "";
    }
    // Formatted with the Russian locale and the device's default time zone.
    return new SimpleDateFormat("dd.MM · HH:mm", Locale.forLanguageTag("ru")).format(new Date(j));
  }

  public static String platformLabel(String str) {
    // str must not be null. Any unknown platform falls back to "Сайт".
    switch (str) {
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
   * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException on the last
   * key, and a JSONException becomes IllegalArgumentException.
   */
  public static JSONObject jsonOf(Object... objArr) {
    JSONObject jSONObject = new JSONObject();
    int i = 0;
    while (i < objArr.length) {
      try {
        jSONObject.put(String.valueOf(objArr[i]), objArr[i + 1]);
        i += 2;
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }
    return jSONObject;
}

public static GradientDrawable roundedBox(int i, int i2, int i3, int i4) {
    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setColor(i);
    gradientDrawable.setCornerRadius((float) i2);
    // With a non-positive width no border is drawn and i3 is ignored.
    if (i4 > 0) {
      gradientDrawable.setStroke(i4, i3);
    }
    return gradientDrawable;
}

public static void setPaddingDp(View view, int i) {
    int dp = dp(view.getContext(), i);
    view.setPadding(dp, dp, dp, dp);
  }
}
