/*
 * Wraps the ScheduledFuture produced by scheduling a ScheduledRunnable that holds this object, so
 * cancellation, delay and ordering all follow that delegate.
 */
package app.tasks2;

import app.scheduling.ScheduledRunnable;

import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ScheduledTaskFuture extends q.h implements ScheduledFuture {
    public final ScheduledFuture delegate;

    public ScheduledTaskFuture(DelayedTaskScheduler delayedTaskScheduler) {
        this.delegate = delayedTaskScheduler.schedule(new ScheduledRunnable(15, this));
    }

    // Passes cancellation on to the scheduled delegate, interrupting it if that was requested.
    @Override
    public final void c() {
        this.delegate.cancel(this.g instanceof q.a_2 ? ((q.a_2) this.g).a : false);
    }

    /**
     * Ordering and remaining delay both come from the delegate, so this future sorts among Delayed
     * values as the scheduled task does.
     */
    @Override
    public final int compareTo(Object obj) {
        return this.delegate.compareTo((Delayed) obj);
    }

    @Override
    public final long getDelay(TimeUnit timeUnit) {
        return this.delegate.getDelay(timeUnit);
    }
}
