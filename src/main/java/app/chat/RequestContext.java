package app.chat;

/** The session value (AccountSnapshot) under the name its callers use. */
public class RequestContext extends StaffSession {
    public RequestContext(long expiresAt, String token, String generation) {
        super(expiresAt, token, generation);
    }
}
