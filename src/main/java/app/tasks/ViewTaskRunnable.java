/*
 * Runs one of three small deferred actions chosen by taskId. Id 0 passes arg to the target's
 * deliverFailure, and id 1 calls t on the side sheet with the view from p.get(), arg and false.
 * Any other id calls MainActivity.applyDeferred. Note that the constructor takes target, arg and
 * then taskId.
 */
package app.tasks;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

import ru.calvinor.app.MainActivity;

public final class ViewTaskRunnable implements Runnable {
    public final int taskId;
    public final Object target;
    public final int arg;
    public ViewTaskRunnable(Object target, int arg, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.arg = arg;
    }
    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                ((ValueCallback) this.target).deliverFailure(this.arg);
                return;
            case 1:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
                View view = (View) sideSheetBehavior.p.get();
                // If p.get() returns null, the action is skipped without error.
                if (view != null) {
                    sideSheetBehavior.t(view, this.arg, false);
                    return;
                }
                return;
            // Every id other than 0 and 1, including negative ones, lands here, so target must be
            // a MainActivity.
            default:
                MainActivity.applyDeferred((MainActivity) this.target, this.arg);
                return;
        }
    }
}
