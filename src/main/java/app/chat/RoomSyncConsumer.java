/*
 * Completes a room's read-position report: it clears syncPending so renderMessages may report
 * again, and raises newestSeq to the reported seq without ever lowering it.
 */
package app.chat;

import java.util.function.Consumer;

public final class RoomSyncConsumer implements Consumer {
    public final ChatRoom room;
    public final long seq;

    public RoomSyncConsumer(ChatRoom room, long seq) {
        this.room = room;
        this.seq = seq;
    }

    @Override
    public final void accept(Object value) {
        room.syncPending = false;
        room.newestSeq = Math.max(room.newestSeq, seq);
    }
}
