/*
 * Computes a value on first use and caches it, using double-checked locking on the instance
 * itself; the volatile field lets readers skip the lock once the value is set.
 */
package app.result;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class SafeLazy implements Serializable {

    public volatile Object cachedValue;
    public Function0 initializer;
    public final Object lock;

    public SafeLazy(Function0 initializer) {
        this.initializer = initializer;
        this.cachedValue = UninitializedValue.UNINITIALIZED;
        this.lock = this;
    }

    public Object getValue() {
        Object value = cachedValue;

        if (value != UninitializedValue.UNINITIALIZED) {
            return value;
        }

        synchronized (lock) {
            value = cachedValue;

            // If invoke throws, the sentinel and the initializer both stay in place, so a later
            // call runs the initializer again.
            if (value == UninitializedValue.UNINITIALIZED) {
                Function0 current = initializer;
                Intrinsics.checkNotNull(current);
                value = current.invoke();
                cachedValue = value;
                // Dropping the initializer releases whatever it captured once the value is cached.
                initializer = null;
            }
        }

        return value;
    }

    @Override
    public String toString() {
        return cachedValue != UninitializedValue.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

}
