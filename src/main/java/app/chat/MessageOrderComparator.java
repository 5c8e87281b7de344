/*
 * Orders message JSON objects for display, picking the tie-break chain from the "channel" value of
 * the screen's JSON, which is read again on every compare. For "vk", messages compare by createdAt
 * cut to whole seconds and then by providerOrder. For "max" and "avito" they compare by exact
 * createdAt, and "max" also uses providerOrderText when both sides have it. Every chain, and any
 * other channel, ends with seq, so equal keys still get a fixed order.
 */
package app.chat;

import java.util.Comparator;

import org.json.JSONObject;

public final class MessageOrderComparator implements Comparator {

    public final ConversationScreen screen;

    @Override
    public final int compare(java.lang.Object obj, java.lang.Object obj1)
    {
        JSONObject first = (JSONObject)obj;
        JSONObject second = (JSONObject)obj1;
        String channel = screen.json.optString("channel");
        if ("vk".equals(channel))
        {
            // VK timestamps are compared with second precision, then by the provider's own order
            int result = Long.compare(first.optLong("createdAt") / 1000L, second.optLong("createdAt") / 1000L);
            if (result != 0)
            {
                return result;
            }
            // Reached only when both timestamps fall in the same second, for example 1700 ms and
            // 1999 ms, which both give 1.
            result = Long.compare(first.optLong("providerOrder"), second.optLong("providerOrder"));
            if (result != 0)
            {
                return result;
            }
        } else
        if ("max".equals(channel) || "avito".equals(channel))
        {
            int result = Long.compare(first.optLong("createdAt"), second.optLong("createdAt"));
            if (result != 0)
            {
                return result;
            }
            String firstOrder = ConversationScreen.optStringOr(first, "providerOrderText", "");
            String secondOrder = ConversationScreen.optStringOr(second, "providerOrderText", "");
            // Comparing length first keeps numeric text in value order: "9" against "10" gives
            // length 1 < 2, so "9" sorts first even though it is larger lexically.
            if ("max".equals(channel) && !firstOrder.isEmpty() && !secondOrder.isEmpty())
            {
                // numeric order text: shorter means smaller, equal length compares lexically
                result = Integer.compare(firstOrder.length(), secondOrder.length());
                if (result == 0)
                {
                    result = firstOrder.compareTo(secondOrder);
                }
                if (result != 0)
                {
                    return result;
                }
            }
        }
        // A missing seq reads as 0 through optLong.
        return Long.compare(first.optLong("seq"), second.optLong("seq"));
    }

    public MessageOrderComparator(ConversationScreen conversationscreen)
    {
        screen = conversationscreen;
    }
}
