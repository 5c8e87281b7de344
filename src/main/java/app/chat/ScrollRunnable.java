/*
 * Posted after room messages render, either to keep the reader's place after older content was
 * added above or to jump to the bottom.
 */
package app.chat;

public final class ScrollRunnable implements Runnable {
    public final ChatRoom room;
    public final boolean restore;
    public final int scrollY;
    public final int oldHeight;
    public final boolean toBottom;

    public ScrollRunnable(ChatRoom chatRoom, boolean restore, int scrollY, int oldHeight, boolean toBottom) {
        this.room = chatRoom;
        this.restore = restore;
        this.scrollY = scrollY;
        this.oldHeight = oldHeight;
        this.toBottom = toBottom;
    }

    @Override
    public final void run() {
        // For example, oldHeight 2000, scrollY 300 and a new height of 2600 scroll to 900, so the
        // same messages stay in view.
        if (this.restore) {
            // Keep the visible content in place after the layout grew above it
            this.room.scrollView.scrollTo(0, this.room.messagesLayout.getHeight() + this.scrollY - this.oldHeight);
        } else if (this.toBottom) {
            // Clamped at 0 when the content is shorter than the viewport.
            this.room.scrollView.scrollTo(0, Math.max(0, this.room.messagesLayout.getHeight() - this.room.scrollView.getHeight()));
        }
    }
}
