/*
 * Performs one room request per call. Kind 0 fetches conversation messages before the given
 * sequence, and any other kind posts a read marker through that sequence for a chat room.
 * ApiException from the client propagates to the caller.
 */
package app.chat;

import java.util.concurrent.Callable;

public final class RoomCallable implements Callable {
  public final Object owner;
  public final long sequence;
  public final int kind;

  public RoomCallable(Object owner, long sequence, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.sequence = sequence;
  }

  @Override
  public final Object call() throws ApiException {
    if (kind == 0) {
      ConversationScreen target = (ConversationScreen) owner;
      long beforeSequence = sequence;
      ApiClient client = target.activity.authController;
      return client.getJson(target.conversationPath() + "/messages?before=" + beforeSequence, client.expectedMember);
    }
    ChatRoom target = (ChatRoom) owner;
    return target.activity.authController.postJson(
        "/api/internal-chat/rooms/" + target.roomId + "/read",
        UiUtils.jsonOf("throughSeq", sequence));
  }
}
