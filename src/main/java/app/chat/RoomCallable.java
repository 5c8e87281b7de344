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
      ConversationView target = (ConversationView) owner;
      // Kind 0 fetches messages before the given sequence. Any other kind marks the room read
      // through it.
      long beforeSequence = sequence;
      ApiClient client = target.activity.session;
      return client.getJson(target.conversationPath() + "/messages?before=" + beforeSequence, client.expectedMember);
    }
    ChatRoomView target = (ChatRoomView) owner;
    return target.activity.session.postJson(
        C.e.k(new StringBuilder("/api/internal-chat/rooms/"), target.roomId, "/read"),
        UiHelper.jsonOf("throughSeq", sequence));
  }
}
