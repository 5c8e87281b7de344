/*
 * Implements b_2: each c() call is queued on the stored executor as a ChatWorkTask, built from the
 * stored schedulers, configuration and database plus the given summary and the constant 1.
 */
package t0;

import B0.j_2;

import app.chat.ChatWorkTask;

import androidx.annotation.NonNull;
import androidx.work.impl.WorkDatabase;

import s0.a_2;

import java.util.List;
import java.util.concurrent.Executor;

public final class g_2 implements b_2 {

    public final Executor g;
    public final List h;
    public final a_2 i;
    public final WorkDatabase j;

    public g_2(
            @NonNull Executor executor,
            @NonNull List schedulers,
            @NonNull a_2 configuration,
            @NonNull WorkDatabase workDatabase) {
        this.g = executor;
        this.h = schedulers;
        this.i = configuration;
        this.j = workDatabase;
    }

    @Override
    public final void c(@NonNull final j_2 summary, final boolean withRescheduled) {
        // The call returns at once; the task runs later on the executor's thread.
        g.execute(new ChatWorkTask(
                h, summary, i, j, 1));
    }
}
