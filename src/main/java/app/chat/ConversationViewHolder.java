/*
 * Holds a conversation row and the avatar frame from its last bind, which the adapter releases
 * from the avatar loader.
 */
package app.chat;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class ConversationViewHolder extends f0.Z_2 {
    public FrameLayout avatarContainer;
    public final LinearLayout rowLayout;

    public ConversationViewHolder(LinearLayout linearLayout) {
        super(linearLayout);
        this.rowLayout = linearLayout;
    }
}
