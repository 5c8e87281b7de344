package app.chat;

import java.util.concurrent.Callable;

import app.ApiException;
import app.ApiClient;

// Internal-chat load requests. kind 0 = the room list (GET /api/internal-chat), 1 = the same
// request for the group-settings dialog, other kinds = the page of messages older than
// oldestSeq (GET /api/internal-chat/rooms/{id}/messages?before=...).
public final class ChatLoadTask implements Callable {
  /**
   * Kinds 0 and 1 send the same request. Callers tell them apart only by the result handlers they
   * attach.
   */
  public final int kind;
  public final ChatRoomView chat;
  public ChatLoadTask(ChatRoomView chat, int kind) { this.kind = kind; this.chat = chat; }

  @Override public Object call() throws ApiException {
    switch (kind) {
      case 0: {
        ApiClient api = chat.activity.apiClient;
        return api.getJson("/api/internal-chat", api.expectedMember);
      }
      case 1: {
        ApiClient api = chat.activity.apiClient;
        return api.getJson("/api/internal-chat", api.expectedMember);
      }
      default: {
        ApiClient api = chat.activity.apiClient;
        // Only messages older than oldestSeq come back. ChatTask issues this request only while
        // oldestSeq is above 0.
        return api.getJson("/api/internal-chat/rooms/" + chat.roomId + "/messages?before=" + chat.oldestSeq, api.expectedMember);
      }
    }
  }
}
