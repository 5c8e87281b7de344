package app.chat;

/** The session value (AccountSnapshot) under the name its callers use. */
public class StaffSession extends AccountSnapshot {
    public StaffSession(long expiresAt, String token, String generation) {
        super(expiresAt, token, generation);
    }
}
