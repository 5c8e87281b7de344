/*
 * Wraps a non-null Throwable as a serializable failure value whose equality, hash and text form
 * all come from that exception.
 */
package app.result;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Failure implements Serializable {

    public final Throwable exception;

    public Failure(Throwable exception) {
        // A null exception throws here, so the field is never null and hashCode cannot fail on it.
        Intrinsics.checkNotNullParameter(exception, "exception");
        this.exception = exception;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Failure && Intrinsics.areEqual(exception, ((Failure) obj).exception);
    }

    @Override
    public int hashCode() {
        return exception.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ')';
    }

}
