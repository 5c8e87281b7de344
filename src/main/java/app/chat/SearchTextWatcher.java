/*
 * Routes text edits from several inputs by mode. Mode 0 stores a conversation draft and refreshes
 * the screen, mode 1 restarts the conversation search with a delayed reload, and any other mode
 * has the chat room save its draft. Only onTextChanged acts.
 */
package app.chat;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import callbacks.DispatchRunnable;

public final class SearchTextWatcher implements TextWatcher {
    /**
     * Selects the branch and fixes the type target is cast to: 0 means ConversationScreen, 1 means
     * ConversationsController, and anything else means ChatRoom.
     */
    public final int mode;
    public final Object target;

    public SearchTextWatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.mode) {
            case 0: {
                ConversationScreen screen = (ConversationScreen)this.target;
                // When settingText is set the stored draft is left as it was, but refresh still
                // runs.
                if (!screen.settingText) {
                    screen.prefs.edit().putString(screen.draftKey(), s.toString()).apply();
                }
                screen.refresh();
                return;
            }
            case 1: {
                String text = s.toString();
                ConversationsController controller = (ConversationsController)this.target;
                controller.searchText = text;
                // Bumping requestSeq makes any request already in flight stale. Clearing loading
                // lets the next loadConversations start even if one is still pending.
                controller.requestSeq++;
                controller.loading = false;
                controller.pageSize = 50;
                Handler handler = controller.handler;
                // debounce: only the last change within 400 ms triggers a reload
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new DispatchRunnable(12, this), 400L);
                return;
            }
            default: {
                ((ChatRoom)this.target).saveDraft();
                return;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
