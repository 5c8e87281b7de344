/*
 * Extracts the exception from a Failure; any other value, including null, yields null.
 */
package app.result;

import java.io.Serializable;

public abstract class ResultUtils implements Serializable {

    public static Throwable exceptionOrNull(Object obj) {
        return obj instanceof Failure ? ((Failure) obj).exception : null;
    }

}
