/*
 * Posted after the conversation is redrawn to restore its scroll position: to the bottom, relative
 * to a tagged anchor view, or to a saved offset. It does nothing once the screen is destroyed.
 */
package app.chat;

import android.view.View;

public final class ScrollToTagRunnable implements Runnable {
    public final boolean toBottom;
    public final int scrollY;
    public final String anchorTag;
    public final int anchorOffset;
    public final ConversationScreen screen;
    public final boolean bottomWhenIdle;
    public final boolean keepPosition;

    public ScrollToTagRunnable(ConversationScreen conversationScreen, boolean toBottom, boolean bottomWhenIdle, boolean keepPosition, String anchorTag, int scrollY, int anchorOffset) {
        this.screen = conversationScreen;
        this.toBottom = toBottom;
        this.bottomWhenIdle = bottomWhenIdle;
        this.keepPosition = keepPosition;
        this.anchorTag = anchorTag;
        this.scrollY = scrollY;
        this.anchorOffset = anchorOffset;
    }

    @Override
    public final void run() {
        if (this.screen.destroyed) {
            return;
        }
        // Bottom wins when requested outright, or when bottomWhenIdle is set, no page is loading
        // and the position need not be kept.
        if (this.toBottom || (this.bottomWhenIdle && !this.screen.loading && !this.keepPosition)) {
            this.screen.scrollView.scrollTo(0, Math.max(0, this.screen.messagesLayout.getHeight() - this.screen.scrollView.getHeight()));
        } else {
            // Restore the position relative to the anchor view if it is still shown
            if (this.anchorTag != null) {
                View anchor = this.screen.messagesLayout.findViewWithTag(this.anchorTag);
                ConversationScreen conversationScreen = this.screen;
                int y = this.scrollY;
                if (anchor != null) {
                    // For example, an anchor at top 1200 with anchorOffset 150 scrolls to 1050,
                    // keeping the anchor where it was; if the anchor is gone, the saved scrollY is
                    // used.
                    y = anchor.getTop() - this.anchorOffset;
                }
                conversationScreen.scrollView.scrollTo(0, y);
                return;
            }
            // With no anchor tag, the saved scroll value is restored as it is.
            this.screen.scrollView.scrollTo(0, this.scrollY);
        }
    }
}
