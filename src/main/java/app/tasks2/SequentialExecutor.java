/*
 * Runs submitted runnables one at a time by queueing them and handing a single worker runnable to
 * the delegate executor. The queue also serves as the lock for state and sequence, and the worker
 * is submitted only when the state is neither 3 nor 4.
 */
package app.tasks2;

import I0.p_2;

import Z0.r_2;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

public final class SequentialExecutor implements Executor {
    public static final Logger logger = Logger.getLogger(SequentialExecutor.class.getName());
    public final Executor delegate;
    public final ArrayDeque queue = new ArrayDeque<>();
    /**
     * The state starts at 1. Execute sets it to 2 when it submits the worker, and to 3 once
     * submission has returned and the sequence is unchanged.
     */
    public int state = 1;
    public long sequence = 0;
    public final A0.a_2 workerRunnable = new A0.a_2(this);

    public SequentialExecutor(Executor executor) {
        r_2.e(executor);
        this.delegate = executor;
    }

    @Override
    public final void execute(Runnable runnable) {
        r_2.e(runnable);
        long seenSequence;
        p_2 task;
        synchronized (this.queue) {
            int current = this.state;
            // A worker is already queued or running and will pick the task up.
            if (current == 4 || current == 3) {
                this.queue.add(runnable);
                return;
            }
            seenSequence = this.sequence;
            task = new p_2(runnable, 1);
            this.queue.add(task);
            this.state = 2;
        }
        try {
            this.delegate.execute(this.workerRunnable);
        } catch (Error | RuntimeException e) {
            synchronized (this.queue) {
                int current = this.state;
                // On failure, the task is withdrawn only while the state is still 1 or 2; a
                // RejectedExecutionException is swallowed only when that removal did not happen,
                // and every other error is rethrown.
                boolean removed = (current == 1 || current == 2) && this.queue.removeLastOccurrence(task);
                if (!(e instanceof RejectedExecutionException) || removed) {
                    throw e;
                }
                return;
            }
        }
        if (this.state != 2) {
            return;
        }
        synchronized (this.queue) {
            if (this.sequence == seenSequence && this.state == 2) {
                this.state = 3;
            }
        }
    }

    @Override
    public final String toString() {
        return "SequentialExecutor@" + System.identityHashCode(this) + "{" + this.delegate + "}";
    }
}
