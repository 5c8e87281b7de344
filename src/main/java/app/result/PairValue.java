/*
 * Holds two nullable objects as an immutable, serializable pair with value equality: two pairs are
 * equal when both elements match under a null-safe comparison, and the text form is (first,
 * second).
 */
package app.result;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class PairValue implements Serializable {

    /**
     * Returns the first element.
     */
    public final Object first;

    /**
     * Returns the second element.
     */
    public final Object second;

    public PairValue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PairValue)) {
            return false;
        }

        PairValue pairValue = (PairValue) obj;

        if (!Intrinsics.areEqual(first, pairValue.first)) {
            return false;
        }

        if (!Intrinsics.areEqual(second, pairValue.second)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A null element counts as 0; for example first null and second hashing to 5 gives 31 * 0
        // + 5 = 5.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }

}
