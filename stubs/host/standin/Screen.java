/*
 * STAND-IN for the user's eyes and fingers on the phone (part of the host): finds views of the
 * app's window and of an open dialog by their text, hint or tag, taps and types into them, and
 * lists what the screen shows.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

public final class Screen {
    private Screen() {
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The roots to search: the open dialog first, then the activity's window. */
    public static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    public static List<View> visible(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first visible view whose tag, text or hint equals what is asked, or contains it. */
    public static View find(Activity activity, String what) {
        View partial = null;
        for (View root : roots(activity)) {
            for (View view : visible(root)) {
                String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
                String hint = view instanceof TextView && ((TextView) view).getHint() != null ? ((TextView) view).getHint().toString() : "";
                if (what.equals(String.valueOf(view.getTag())) || what.equals(text) || what.equals(hint)) return view;
                if (partial == null && !(view instanceof EditText) && !text.isEmpty() && text.contains(what)) partial = view;
            }
            if (partial != null) return partial;
        }
        return null;
    }

    public static View need(Activity activity, String what) {
        View view = find(activity, what);
        if (view == null) throw new AssertionError("nothing shows \"" + what + "\"\n" + describe(activity));
        return view;
    }

    /** Taps a view; a row of a dialog's list is picked through its list, an entry of a drop-down selected. */
    public static void tap(Activity activity, String what) {
        if (find(activity, what) == null) {
            for (View root : roots(activity)) for (View v : visible(root)) {
                if (!(v instanceof Spinner)) continue;
                Spinner spinner = (Spinner) v;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (what.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                        spinner.setSelection(i);
                        return;
                    }
                }
            }
        }
        View view = need(activity, what);
        View parent = view;
        while (parent.getParent() instanceof View) {
            View up = (View) parent.getParent();
            if (up instanceof ListView) {
                ListView list = (ListView) up;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            parent = up;
        }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    public static void longTap(Activity activity, String what) {
        View view = need(activity, what);
        // Selectable text takes long presses for itself; the press goes to what holds it.
        while ((!view.isLongClickable() || view instanceof TextView) && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
    }

    public static void type(Activity activity, String what, String text) {
        View view = need(activity, what);
        if (!(view instanceof EditText)) throw new AssertionError("\"" + what + "\" is no input");
        ((EditText) view).setText(text);
    }

    /** Every visible text and tag, one a line, the dialog first. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View root : roots(activity)) {
            if (root != activity.getWindow().getDecorView()) out.append("[dialog]\n");
            for (View view : visible(root)) {
                String line = "";
                if (view instanceof EditText) {
                    EditText edit = (EditText) view;
                    line = "[" + (edit.getHint() == null ? "" : edit.getHint()) + ": " + edit.getText() + "]";
                } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    line = String.valueOf(((TextView) view).getText());
                }
                if (view.getTag() instanceof String) line += " #" + view.getTag();
                if (!line.trim().isEmpty()) out.append(line.replace('\n', ' ')).append('\n');
            }
        }
        return out.toString();
    }

    public static boolean shows(Activity activity, String what) {
        return find(activity, what) != null;
    }
}
