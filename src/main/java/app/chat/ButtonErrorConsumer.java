/*
 * Handles a failed request started from a button. The button is enabled again so the action can be
 * repeated, and the error goes to the activity's showError. Both mode values take the same path.
 */
package app.chat;

import com.google.android.material.button.MaterialButton;

import java.util.function.Consumer;

import ru.calvinor.app.MainActivity;

public final class ButtonErrorConsumer implements Consumer {
    public final int mode;
    public final MainActivity activity;
    public final MaterialButton button;

    public ButtonErrorConsumer(MainActivity activity, MaterialButton button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void accept(Object throwable) {
        MaterialButton btn = this.button;
        MainActivity act = this.activity;
        // The value is cast to Throwable, so passing anything else throws ClassCastException.
        Throwable err = (Throwable) throwable;
        switch (mode) {
            case 0:
                btn.setEnabled(true);
                act.showError(err);
                break;
            default:
                btn.setEnabled(true);
                act.showError(err);
                break;
        }
    }
}
