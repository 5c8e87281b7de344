/*
 * Gives every job test the same setup and a small vocabulary of user actions. Before each test the
 * api server is fetched and the host is booted. launch builds MainActivity and settles. signIn
 * launches only when no activity exists yet, so a test can sign in twice on one form. tap settles
 * after every tap but type does not, so tests call settle themselves after typing into fields that
 * react at once, such as search.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ApiServer;
import standin.Host;
import standin.Screen;

/** A job tried the way a user does it: the app on the phone stand-in, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public abstract class JobCase {
    protected ApiServer api;
    protected ActivityController<MainActivity> app;

    @Before
    public void startPhone() throws Exception {
        api = Host.api();
        Host.boot();
    }

    protected MainActivity launch() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return app.get();
    }

    protected MainActivity signIn(String email, String password) throws Exception {
        MainActivity activity = app == null ? launch() : app.get();
        type("login-email", email);
        type("login-password", password);
        tap("login-submit");
        return activity;
    }

    /**
     * Lets the host run pending work for the current activity. It needs launch to have run first,
     * because app is null until then and app.get() would fail.
     */
    protected void settle() throws Exception {
        Host.settle(app.get());
    }

    protected void tap(String what) throws Exception {
        Screen.tap(app.get(), what);
        settle();
    }

    protected void type(String what, String text) {
        Screen.type(app.get(), what, text);
    }

    protected boolean shows(String what) {
        return Screen.shows(app.get(), what);
    }

    protected void assertShows(String what) {
        // On failure, the message carries the whole screen description, showing what was there
        // instead.
        assertTrue("screen should show \"" + what + "\":\n" + Screen.describe(app.get()), shows(what));
    }

    protected String screen() {
        return Screen.describe(app.get());
    }
}
