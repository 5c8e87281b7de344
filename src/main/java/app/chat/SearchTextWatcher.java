/*
 * Routes text edits from several inputs by mode. Mode 0 stores a conversation draft and refreshes
 * the screen, mode 1 restarts the conversation search with a delayed reload, and any other mode
 * has the chat room save its draft. Only onTextChanged acts; the other callbacks switch on mode
 * with no cases.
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

    public SearchTextWatcher(int mode, Object obj) {
        this.mode = mode;
        this.target = obj;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.mode) {
            case 0: {
                CharSequence s2 = s;
                ConversationScreen screen = (ConversationScreen)this.target;
                // When suppressSave is set the stored draft is left as it was, but refresh still
                // runs.
                if (!screen.settingText) {
                    screen.prefs.edit().putString(screen.draftKey(), s2.toString()).apply();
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
                controller.requestSeq = ++controller.requestSeq;
                controller.loading = false;
                controller.pageSize = 50;
                ConversationsController conversationsController = controller;
                Handler handler = conversationsController.handler;
                // debounce: only the last change within 400 ms triggers a reload
                handler.removeCallbacksAndMessages(null);
                final SearchTextWatcher searchTextWatcher = this;
                handler.postDelayed(new DispatchRunnable(12, searchTextWatcher), 400L);
                return;
            }
            default: {
                ((ChatRoom)this.target).saveDraft();
                return;
            }
        }
    }

    private final void onTextEdited(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onTextEditing(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onBeforeTextEdit(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void notifyChangeDone(Editable editable) {
    }

    private final void notifyAfterChange(Editable editable) {
    }

    private final void notifyBeforeChange(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.mode) {
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (this.mode) {
        }
    }
}
