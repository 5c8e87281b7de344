/*
 * Delivers intents to the running MainActivity and checks currentScreen after each one. It covers
 * a dialog link and a room link, each followed by back, then notification extras for another
 * member and then for the signed-in one, and finally a recreation that must keep the open
 * conversation and its messages.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/** Job 16: back, deep links, notification extras, and the screen kept across recreation. */
public class NavigationTest extends JobCase {

    /**
     * newIntent hands the intent to the existing activity the way a new launch would. setClass
     * points it at MainActivity explicitly.
     */
    private void open(Intent intent) throws Exception {
        app.newIntent(intent.setClass(app.get(), MainActivity.class));
        settle();
    }

    @Test
    public void backDeepLinksExtrasAndRecreate() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://workspace.example/panel?dialog=c2")));
        assertEquals("conversation:c2", app.get().currentScreen);
        app.get().getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals("inbox", app.get().currentScreen);
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://workspace.example/panel?room=r1")));
        assertEquals("room:r1", app.get().currentScreen);
        app.get().getOnBackPressedDispatcher().onBackPressed();
        settle();
        // Back from a room leads to the team list, not the inbox.
        assertEquals("team", app.get().currentScreen);
        open(new Intent().putExtra("conversationId", "c4").putExtra("memberId", "m2"));
        // m2 is not the signed-in member (m1), so extras addressed to m2 must not open the
        // conversation.
        assertNotEquals("conversation:c4", app.get().currentScreen);
        open(new Intent().putExtra("conversationId", "c4").putExtra("memberId", "m1"));
        assertEquals("conversation:c4", app.get().currentScreen);
        app.recreate();
        settle();
        // After recreation the same conversation must be open again and its messages shown.
        assertEquals("conversation:c4", app.get().currentScreen);
        assertShows("Добрый вечер, вопрос по доставке");
    }
}
