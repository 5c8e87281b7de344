/*
 * Exercises SessionStore under Robolectric: each test starts from a fresh store, reads the
 * generation of the current session, and then checks saving, loading, compare-and-set rejection
 * and generation-guarded reset against it. Every write passes back a generation taken from an
 * earlier loadSession call.
 */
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
    /**
     * A token made only of hex digits, unlike the "not-hex" value written later.
     */
    private static final String TOKEN = "ab".repeat(32);
    private SessionStore store;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        store = new SessionStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedSessionLoadsBackAndRotatesTheGeneration() throws Exception {
        String before = store.loadSession().generation;
        assertTrue(store.saveSession(System.currentTimeMillis() + 60_000L, before, TOKEN));
        Session session = store.loadSession();
        assertTrue(session.isValid());
        assertEquals(TOKEN, session.token);
        assertFalse(before.equals(session.generation));
        // The raw token must not appear in any stored preference value, so the store keeps it in
        // another form.
        assertFalse(store.prefs.getAll().toString().contains(TOKEN));
    }

    @Test
    public void staleGenerationWritesNothingAndBadTokenClears() throws Exception {
        String first = store.loadSession().generation;
        assertTrue(store.saveSession(System.currentTimeMillis() + 60_000L, first, TOKEN));
        // The first save rotated the generation, so a second save with the same old generation
        // returns false and leaves TOKEN in place.
        assertFalse(store.saveSession(System.currentTimeMillis() + 60_000L, first, "cd".repeat(32)));
        assertEquals(TOKEN, store.loadSession().token);
        // A matching generation lets a non-hex token be written, yet loading it gives an invalid
        // session.
        assertTrue(store.saveSession(System.currentTimeMillis() + 60_000L, store.loadSession().generation, "not-hex"));
        assertFalse(store.loadSession().isValid());
    }

    @Test
    public void resetAimedAtAReplacedSessionKeepsTheNewOne() throws Exception {
        String old = store.loadSession().generation;
        store.saveSession(System.currentTimeMillis() + 60_000L, old, TOKEN);
        // No effect, because the save already moved the generation away from old; only the current
        // generation clears the session.
        store.resetIfGeneration(old);
        assertTrue(store.loadSession().isValid());
        store.resetIfGeneration(store.loadSession().generation);
        assertFalse(store.loadSession().isValid());
    }
}
