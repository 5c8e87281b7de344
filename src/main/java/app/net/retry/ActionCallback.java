package app.net.retry;

/** The placeholder action a button is built with when its click listener is set right after. */
public final class ActionCallback implements Runnable {
    public final int kind;

    public ActionCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
