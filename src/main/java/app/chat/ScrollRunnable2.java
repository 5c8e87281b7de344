/*
 * Sets the conversation's scroll position after the message list changes, and does nothing once
 * the view is released. It pins the view to the bottom, scrolls to a tagged anchor view minus an
 * offset, or uses a fixed fallback y.
 */
package app.chat;

import android.view.View;

public final class ScrollRunnable2 implements Runnable {
    public final boolean autoScroll;
    public final ConversationView chat;
    public final int anchorOffset;

    public final String anchorTag;
    public final boolean forceScroll;
    public final int fallbackY;
    public final boolean skipScroll;

    public ScrollRunnable2(ConversationView chat, boolean skipScroll, boolean autoScroll, boolean forceScroll, String anchorTag, int fallbackY, int anchorOffset) {
        this.chat = chat;
        this.skipScroll = skipScroll;
        this.autoScroll = autoScroll;
        this.forceScroll = forceScroll;
        this.anchorTag = anchorTag;
        this.fallbackY = fallbackY;
        this.anchorOffset = anchorOffset;
    }

    @Override
    public final void run() {
        if (chat.released) {
            return;
        }
        // The bottom position is max(0, list height - viewport height). A 1500 list in a 600
        // viewport gives 900, and a shorter list clamps to 0. autoScroll counts only when no older
        // page is loading and forceScroll is off.
        if (skipScroll || (autoScroll && !chat.loadingOlder2 && !forceScroll)) {
            chat.scrollView.scrollTo(0, Math.max(0, chat.messageList.getHeight() - chat.scrollView.getHeight()));
        } else if (anchorTag != null) {
            View anchor = chat.messageList.findViewWithTag(anchorTag);
            // If the anchor view is no longer in the list, fallbackY is used instead.
            chat.scrollView.scrollTo(0, anchor != null ? anchor.getTop() - anchorOffset : fallbackY);
        } else {
            chat.scrollView.scrollTo(0, fallbackY);
        }
    }
}
