package app.chat;

/**
 * The session value SessionStore loads: expiry, token and the store generation it was read under.
 * StaffSession, RequestContext and Session are this value under the names their callers use; the
 * other names of the generation and the token are the ones callers read.
 */
public class AccountSnapshot {
    public final long expiresAt;
    public final String token;
    public final String cookie;
    public final String generation;
    public final String identity, key, memberId, userId, revision;

    public AccountSnapshot(long expiresAt, String token, String generation) {
        this.expiresAt = expiresAt;
        this.token = token;
        this.cookie = token;
        this.generation = generation;
        this.identity = this.key = this.memberId = this.userId = this.revision = generation;
    }

    /** A stored token that has not expired; an empty session is (0, "", generation). */
    public final boolean isValid() {
        return !token.isEmpty() && expiresAt > System.currentTimeMillis();
    }

    public final boolean hasCookie() {
        return isValid();
    }

    public final boolean isSignedIn() {
        return isValid();
    }
}
