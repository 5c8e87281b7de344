/*
 * One listener class serves several widgets. The kind fixed at construction picks a branch in
 * onClick, and target is cast to the type that branch expects, so each kind must be paired with a
 * matching target or the click throws ClassCastException. Kinds outside the named constants fall
 * to the default branch, which runs target as a Runnable.
 */
package app.ui.listeners;

import android.view.View;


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
            case RUN_TASK:
                ((Runnable) target).run();
                break;
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
