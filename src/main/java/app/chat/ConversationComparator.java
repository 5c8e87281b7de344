/*
 * Orders two message JSON objects for a ConversationView, using rules chosen by the "channel" of
 * the view's conversation. For "vk" it compares createdAt in whole seconds, then providerOrder,
 * then seq. "max" and "avito" compare createdAt in milliseconds. For "max" only, non-empty
 * providerOrderText values on both sides are then compared, and both channels finish on seq. Every
 * other channel is ordered by seq alone.
 */
package app.chat;

import java.util.Comparator;

import org.json.JSONObject;

public final class ConversationComparator implements Comparator {
    public final ConversationView owner;

    public ConversationComparator(ConversationView owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object obj, Object arg) {
        // c stays -1 for any channel not listed, which sends the comparison to the seq-only
        // default.
        int c = -1;
        ConversationView view = this.owner;
        JSONObject left = (JSONObject) obj;
        JSONObject right = (JSONObject) arg;
        String channel = view.conversation.optString("channel");
        switch (channel) {
            case "avito":
                c = 2;
                break;
            case "max":
                c = 1;
                break;
            case "vk":
                c = 0;
                break;
            default:
        }
        switch (c) {
            // Example: createdAt values of 1500 and 1999 both become 1, so the pair is ordered by
            // providerOrder and then by seq.
            case 0:
                // createdAt is compared at whole-second precision here
                int primary = Long.compare(left.optLong("createdAt") / 1000, right.optLong("createdAt") / 1000);
                if (primary == 0) {
                    primary = Long.compare(left.optLong("providerOrder"), right.optLong("providerOrder"));
                    if (primary == 0) {
                        return Long.compare(left.optLong("seq"), right.optLong("seq"));
                    }
                }
                return primary;
            case 1:
            case 2:
                int primary2 = Long.compare(left.optLong("createdAt"), right.optLong("createdAt"));
                if (primary2 != 0) {
                    return primary2;
                }
                String providerOrderText = ConversationView.optStringOr(left, "providerOrderText", "");
                String rightProviderOrderText = ConversationView.optStringOr(right, "providerOrderText", "");
                // This step runs only when both texts are non-empty; if either is missing, the
                // order falls through to seq.
                if ("max".equals(channel) && !providerOrderText.isEmpty() && !rightProviderOrderText.isEmpty()) {
                    // Comparing length first orders digit strings by size: "9" against "10" gives
                    // length 1 < 2, so "9" comes first, while a plain compareTo would put "10"
                    // first.
                    primary2 = Integer.compare(providerOrderText.length(), rightProviderOrderText.length());
                    if (primary2 == 0) {
                        primary2 = providerOrderText.compareTo(rightProviderOrderText);
                    }
                    if (primary2 != 0) {
                        return primary2;
                    }
                }
                return Long.compare(left.optLong("seq"), right.optLong("seq"));
            default:
                return Long.compare(left.optLong("seq"), right.optLong("seq"));
        }
    }
}
