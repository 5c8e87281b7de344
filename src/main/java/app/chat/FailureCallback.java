package app.chat;

import java.util.function.Consumer;

/** What a push subscription hands its failure to (PushErrorConsumer). */
public interface FailureCallback extends Consumer {
}
