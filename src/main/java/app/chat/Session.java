package app.chat;

/** The session value (AccountSnapshot) under the name its callers use. */
public class Session extends RequestContext {
    public Session(long expiresAt, String token, String generation) {
        super(expiresAt, token, generation);
    }
}
