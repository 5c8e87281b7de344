/*
 * A single method schedules a ScheduledRunnable and returns its future.
 */
package app.tasks2;

import app.scheduling.ScheduledRunnable;

import java.util.concurrent.ScheduledFuture;

public interface DelayedTaskScheduler {
    ScheduledFuture schedule(ScheduledRunnable scheduledRunnable);
}
