/*
 * Handles dialog clicks by kind. Kinds 0 and 1 treat target as a list of Runnables and run the one
 * at the clicked index. Any other kind treats target as a ConversationsController, resets its
 * filters and paging, and reloads it.
 */
package app.chat;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((Runnable) ((ArrayList) target).get(which)).run();
                break;
            case 1:
                ((Runnable) ((ArrayList) target).get(which)).run();
                break;
            default:
                // Reset the list filters and reload from the first page
                ConversationsController controller = (ConversationsController) target;
                controller.queue = "active";
                controller.group = "all";
                controller.readFilter = "all";
                // The request sequence changes, and loading is cleared, before load(false) runs, so
                // the reload starts from the reset state.
                controller.requestSeq++;
                controller.loading = false;
                controller.pageSize = 50;
                controller.load(false);
                break;
        }
    }
}
