/*
 * Removes a pending image. It drops the image's button from the container at once, then runs the
 * removal in the background, with success and error consumers bound to the same screen and
 * container.
 */
package app.chat;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

public final class RemoveViewClickListener implements View.OnClickListener {
    public final ConversationScreen owner;
    public final LinearLayout container;
    public final MaterialButton button;
    public final String id;

    public RemoveViewClickListener(ConversationScreen owner, LinearLayout container, MaterialButton button, String id) {
        this.owner = owner;
        this.container = container;
        this.button = button;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        // Removed before the async call, so the button cannot be tapped again while the request
        // runs; nothing here adds it back if the request fails.
        container.removeView(button);
        BackgroundCallable removeImageTask = new BackgroundCallable(0, owner, id);
        ResponseConsumer onSuccessRemoveImage = new ResponseConsumer(0, owner, container);
        ChatEventConsumer onErrorRemoveImage = new ChatEventConsumer(owner, 1);
        owner.activity.runAsyncWithErrorHandler(removeImageTask, onSuccessRemoveImage, onErrorRemoveImage);
    }
}
