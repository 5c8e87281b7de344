package app.chat;

import android.content.Context;

/**
 * SessionStore under the names MainActivity's screens use. All state lives in the store's shared
 * preferences and its static lock, so instances are interchangeable.
 */
public final class AccountStore extends SessionStore {
    public static final Object lock = LOCK;

    public AccountStore(Context context) {
        super(context);
    }

    public Session current() {
        return loadSession();
    }

    public Session identity() {
        return loadSession();
    }

    public Session getSession() {
        return loadSession();
    }

    public Session load() {
        return loadSession();
    }

    public Session currentIdentity() {
        return loadSession();
    }

    public String getUserId() {
        return memberId();
    }

    public String currentMemberId() {
        return memberId();
    }

    public boolean storeCookie(long expiresAt, String identity, String value) throws Exception {
        return saveSession(expiresAt, identity, value);
    }

    public void clearSession(String identity) {
        resetIfGeneration(identity);
    }

    public void clear() {
        clearSession();
    }
}
