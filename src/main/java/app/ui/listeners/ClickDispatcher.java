/*
 * One listener class serves several widgets. The kind fixed at construction picks a branch in
 * onClick, and target is cast to the type that branch expects, so each kind must be paired with a
 * matching target or the click throws ClassCastException. Kinds outside the named constants fall
 * to the default branch, which runs target as a Runnable.
 */
package app.ui.listeners;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import app.chat.ChatWorkTask;

/**
 * Click listener shared by several widgets; {@code kind} selects what the
 * click does with {@code target}.
 */
public final class ClickDispatcher implements View.OnClickListener {

    public static final int CLEAR_EDITTEXT = 0;
    public static final int REFRESH = 1;
    public static final int TOGGLE_PASSWORD = 2;
    public static final int DATE_PICKER = 3;
    public static final int RUN_TASK = 4;

    public final int kind;
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case REFRESH:
                ((Refreshable) target).refresh();
                break;
            case RUN_TASK:
                ((ChatWorkTask) target).run();
                break;
            case TOGGLE_PASSWORD: {
                PasswordToggleHolder holder = (PasswordToggleHolder) target;
                if (holder.textView != null) {
                    // The caret end is read before the masking changes so it can be put back
                    // afterwards; a negative value means there is no selection, and then nothing
                    // is restored.
                    int selection = holder.textView.getSelectionEnd();
                    // A PasswordTransformationMethod in place means the text is hidden, so it is
                    // removed to show the text; any other method, including none, is replaced by
                    // the password mask.
                    if (holder.textView != null
                            && holder.textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        holder.textView.setTransformationMethod(null);
                    } else {
                        holder.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selection >= 0) {
                        holder.textView.setSelection(selection);
                    }
                    holder.notifyChanged();
                }
                break;
            }
            case CLEAR_EDITTEXT: {
                EditTextHolder holder = (EditTextHolder) target;
                if (holder.editText != null) {
                    // getText can return null, in which case nothing is cleared but the holder is
                    // still notified.
                    Editable e = holder.editText.getText();
                    if (e != null) {
                        e.clear();
                    }
                    holder.notifyChanged();
                }
                break;
            }
            case DATE_PICKER:
                ((com.google.android.material.datepicker.n_2) target).G();
                throw null;
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
