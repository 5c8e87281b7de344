/*
 * Holds a conversation row and the avatar frame from its last bind, which the adapter releases
 * from the avatar loader.
 */
package app.chat;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class ConversationViewHolder extends RecyclerView.ViewHolder {
    public FrameLayout avatarContainer;
    public final LinearLayout rowLayout;

    public ConversationViewHolder(LinearLayout linearLayout) {
        super(linearLayout);
        this.rowLayout = linearLayout;
    }
}
