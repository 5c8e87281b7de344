/*
 * Accepts a value and discards it. Mode 0 casts it to JSONObject and any other mode casts it to
 * Throwable, so a value of the wrong type throws ClassCastException.
 */
package app.chat;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class NoOpConsumer implements Consumer {
    public final int mode;

    public NoOpConsumer(int mode) {
        this.mode = mode;
    }

    @Override
    public final void accept(Object value) {
        switch (this.mode) {
            case 0:
                JSONObject response = (JSONObject) value;
                break;
            default:
                Throwable error = (Throwable) value;
                break;
        }
    }
}
