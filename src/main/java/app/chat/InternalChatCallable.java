/*
 * Performs one internal-chat GET through the activity's ApiClient, chosen by mode. Modes 0 and 1
 * fetch "/api/internal-chat", and any other value fetches a room's messages before oldestSeq.
 */
package app.chat;

import java.util.concurrent.Callable;

public final class InternalChatCallable implements Callable {
    public final int mode;
    public final ChatRoom room;

    public InternalChatCallable(ChatRoom chatRoom, int mode) {
        this.mode = mode;
        this.room = chatRoom;
    }

    @Override
    public final java.lang.Object call() throws ApiException {
        switch (this.mode) {
            default: {
                ChatRoom chatRoom = this.room;
                ApiClient authController = chatRoom.activity.authController;
                // Example: roomId "r1" and oldestSeq 40 request
                // "/api/internal-chat/rooms/r1/messages?before=40". Both values are read when call
                // runs, not when the callable is built.
                return authController.getJson("/api/internal-chat/rooms/" + chatRoom.roomId + "/messages?before=" + chatRoom.oldestSeq, authController.expectedMember);
            }
            case 1: {
                ApiClient authController = this.room.activity.authController;
                return authController.getJson("/api/internal-chat", authController.expectedMember);
            }
            case 0: 
        }
        ApiClient authController = this.room.activity.authController;
        return authController.getJson("/api/internal-chat", authController.expectedMember);
    }
}
