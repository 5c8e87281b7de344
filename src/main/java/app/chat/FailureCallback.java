package app.chat;

import java.util.function.Consumer;

/** What a push subscription hands its failure to (ErrorConsumer2). */
public interface FailureCallback extends Consumer {
}
