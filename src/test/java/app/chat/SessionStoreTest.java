package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

/** The stored sign-in that every request rests on: encrypted, compare-and-set, cleared when bad. */
@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    private static final String TOKEN = "ab".repeat(32);
    private AccountStore store;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        store = new AccountStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedSessionLoadsBackAndRotatesTheGeneration() throws Exception {
        String before = store.currentIdentity().key;
        assertTrue(store.storeCookie(System.currentTimeMillis() + 60_000L, before, TOKEN));
        Session session = store.currentSession();
        assertTrue(session.isSignedIn());
        assertEquals(TOKEN, session.cookie);
        assertFalse(before.equals(session.generation));
        assertFalse(store.prefs.getAll().toString().contains(TOKEN));
    }

    @Test
    public void staleGenerationWritesNothingAndBadTokenClears() throws Exception {
        String first = store.currentIdentity().key;
        assertTrue(store.storeCookie(System.currentTimeMillis() + 60_000L, first, TOKEN));
        assertFalse(store.storeCookie(System.currentTimeMillis() + 60_000L, first, "cd".repeat(32)));
        assertEquals(TOKEN, store.currentSession().token);
        assertTrue(store.storeCookie(System.currentTimeMillis() + 60_000L, store.currentIdentity().key, "not-hex"));
        assertFalse(store.currentIdentity().isSignedIn());
    }

    @Test
    public void resetAimedAtAReplacedSessionKeepsTheNewOne() throws Exception {
        String old = store.currentIdentity().key;
        store.storeCookie(System.currentTimeMillis() + 60_000L, old, TOKEN);
        store.clearSession(old);
        assertTrue(store.currentIdentity().isSignedIn());
        store.clearSession(store.currentIdentity().key);
        assertFalse(store.currentIdentity().isSignedIn());
    }
}
