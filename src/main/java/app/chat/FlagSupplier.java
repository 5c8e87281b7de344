/*
 * Answers a yes/no question about its target, chosen by action. Code 0 reports that a
 * ConversationScreen is not destroyed; any other code reads a ConversationsController's hasMore.
 * The target's type must match the code.
 */
package app.chat;

import java.util.function.BooleanSupplier;

public final class FlagSupplier implements BooleanSupplier {
    public final Object target;
    public final int action;

    public FlagSupplier(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.action) {
            case 0:
                return !((ConversationScreen) this.target).destroyed;
            default:
                return ((ConversationsController) this.target).hasMore;
        }
    }
}
