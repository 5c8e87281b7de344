package app.chat;

import java.util.function.Consumer;

import org.json.JSONObject;

// On a successful sync, clears the in-flight flag and advances the last seen sequence.
public final class SyncTimeConsumer implements Consumer {
  public final ChatRoomView chat; public final long timestamp;
  public SyncTimeConsumer(ChatRoomView chat, long timestamp) { this.chat = chat; this.timestamp = timestamp; }
  @Override public void accept(Object value) {
    JSONObject responseBody = (JSONObject) value;
    ChatRoomView chat = this.chat;
    chat.syncInFlight = false;
    // max stops lastSeenSeq moving backwards when an older sync finishes after a newer one.
    chat.lastSeenSeq = Math.max(chat.lastSeenSeq, timestamp);
  }
}
