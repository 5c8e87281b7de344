package app.chat;

/** The session value SessionStore loads: expiry, token and the store generation it was read under. */
public class Session {
    public final long expiresAt;
    public final String token;
    public final String generation;

    public Session(long expiresAt, String token, String generation) {
        this.expiresAt = expiresAt;
        this.token = token;
        this.generation = generation;
    }

    /** A stored token that has not expired; an empty session is (0, "", generation). */
    public final boolean isValid() {
        return !token.isEmpty() && expiresAt > System.currentTimeMillis();
    }
}
