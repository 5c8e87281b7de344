/*
 * Handles the results and errors of chat requests, with kind choosing what each callback updates
 * on the ChatController. The callbacks cover failed sends, plain error reports, handoff metadata,
 * the department list for a transfer dialog, pages of older messages, picked files for upload,
 * status-change results and attachment requests. Most branches check chat.released before touching
 * views, so a late result for a closed chat changes only plain flags. The sending, loadingOlder2
 * and busy flags are reset before that check, so they are cleared whether or not the chat was
 * released.
 */
package app.chat;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatCallback implements Consumer {
    /**
     * Kinds 0, 1, 4, 6 and 9 expect a Throwable, kind 7 expects a List of picked URIs, and the
     * rest expect a JSONObject.
     */
    public final int kind;

    public ChatCallback(ChatController chat, int kind) {
        this.kind = kind;
        this.chat = chat;
    }

    public final ChatController chat;

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 0: {
                Throwable error = (Throwable) result;
                ChatController chat = this.chat;
                // Cleared before the released check so that a later send is not blocked.
                chat.sending = false;
                if (!chat.released) {
                    chat.updateInputState();
                    // The error text is kept in draftQuote as well as shown in red under the
                    // input, telling the user that pressing send retries.
                    chat.draftQuote = "Не отправлено: " + ChatController.errorMessage(error) + "\nНажмите «Отправить», чтобы повторить.";
                    chat.counterLabel.setText(chat.draftQuote);
                    chat.counterLabel.setTextColor(Color.rgb(168, 62, 62));
                    chat.counterLabel.setVisibility(View.VISIBLE);
                    // Only auth errors also go to the activity's error display; other errors stay
                    // inline.
                    if (ChatController.isAuthError(error)) {
                        chat.activity.showError(error);
                    }
                    // An ApiException with code 409 (conflict) reloads the message list from the
                    // server.
                    if (error instanceof ApiException && ((ApiException) error).code == 409) {
                        chat.loadMessages();
                    }
                }
                return;
            }
            case 1: {
                Throwable error = (Throwable) result;
                ChatController chat = this.chat;
                if (!chat.released) {
                    chat.activity.showError(error);
                }
                return;
            }
            case 2: {
                JSONObject response = (JSONObject) result;
                ChatController chat = this.chat;
                // Runs even after release because it touches only conversationMeta. It copies
                // lastHandoff and sets handoff to JSONObject.NULL, so the key stays present with a
                // null value.
                if (response.has("lastHandoff")) {
                    ChatController.putQuietly(chat.conversationMeta, "lastHandoff", response.optJSONObject("lastHandoff"));
                    ChatController.putQuietly(chat.conversationMeta, "handoff", JSONObject.NULL);
                }
                return;
            }
            case 3: {
                JSONObject response = (JSONObject) result;
                ChatController chat = this.chat;
                if (chat.released) {
                    return;
                }
                // The full response and the refresh time are stored before filtering, even when
                // the dialog ends up not shown.
                chat.roomsState = response;
                chat.lastRefreshAt = System.currentTimeMillis();
                JSONArray targets = response.optJSONArray("targets");
                ArrayList<JSONObject> handoffTargets = new ArrayList<>();
                ArrayList<String> handoffLabels = new ArrayList<>();
                // A missing targets array skips the loop, which leaves the list empty and leads to
                // the toast below.
                for (int offset = 0; targets != null && offset < targets.length(); offset++) {
                    JSONObject target = targets.optJSONObject(offset);
                    // Skip the department the conversation already belongs to
                    if (target != null && !target.optString("groupId").equals(ChatController.optStringOr(chat.conversation, "groupId", ""))) {
                        handoffTargets.add(target);
                        handoffLabels.add(target.optString("name"));
                    }
                }
                if (handoffTargets.isEmpty()) {
                    chat.toast("Нет доступных отделов для передачи");
                    return;
                }
                new AlertDialog.Builder(chat.activity)
                        .setTitle("Передать диалог в отдел")
                        .setItems(handoffLabels.toArray(new String[0]), new HandoffDecisionListener(0, chat, handoffTargets))
                        .setNegativeButton("Отмена", null)
                        .show();
                return;
            }
            case 4: {
                Throwable error = (Throwable) result;
                ChatController chat = this.chat;
                if (!chat.released) {
                    chat.activity.showError(error);
                }
                return;
            }
            case 5: {
                JSONObject response = (JSONObject) result;
                ChatController chat = this.chat;
                // Cleared before the released check so that a failed or late page does not lock
                // further loading.
                chat.loadingOlder2 = false;
                if (!chat.released) {
                    chat.mergeMessages(response.optJSONArray("messages"), false);
                    // hasMore from the server decides whether older history can still be
                    // requested.
                    chat.hasOlder = response.optBoolean("hasMore");
                    chat.renderMessages(false, true);
                }
                return;
            }
            case 6: {
                Throwable error = (Throwable) result;
                ChatController chat = this.chat;
                chat.loadingOlder2 = false;
                if (!chat.released) {
                    chat.renderMessages(false, true);
                    chat.activity.showError(error);
                }
                return;
            }
            case 7: {
                List selectedUris = (List) result;
                ChatController chat = this.chat;
                // Picks are ignored when the list is null or empty, when replying is not allowed,
                // or while a send or another upload is in progress.
                if (chat.released || selectedUris == null || selectedUris.isEmpty() || !chat.canReply() || chat.sending || chat.uploading) {
                    return;
                }
                int alreadyAttached = chat.pendingFiles.size();
                // Already attached files count toward the limit of 10. For example, 7 pending plus
                // 4 picked makes 11, which is rejected, while 6 plus 4 is accepted.
                if (selectedUris.size() + alreadyAttached > 10) {
                    chat.toast("В одном сообщении — до 10 файлов");
                    return;
                }
                // uploading is set and the input is refreshed before the upload starts, so the
                // guard above blocks a second pick meanwhile; the picked list is copied, and the
                // upload starts at index 0 with an empty accumulator.
                chat.uploading = true;
                chat.updateInputState();
                chat.uploadFiles(new ArrayList<>(selectedUris), 0, new ArrayList<>());
                return;
            }
            case 8: {
                JSONObject response = (JSONObject) result;
                ChatController chat = this.chat;
                // busy is cleared even after release, as on failure (kind 9).
                chat.busy = false;
                if (chat.released) {
                    return;
                }
                // Only a response carrying status replaces the conversation; otherwise the current
                // one is kept and just re-rendered.
                if (response.has("status")) {
                    chat.conversation = response;
                }
                chat.renderHandoff();
                chat.updateInputState();
                return;
            }
            case 9: {
                Throwable error = (Throwable) result;
                ChatController chat = this.chat;
                chat.busy = false;
                if (!chat.released) {
                    // lastState is emptied before renderHandoff, and the messages are reloaded
                    // after the error is shown.
                    chat.lastState = "";
                    chat.renderHandoff();
                    chat.activity.showError(error);
                    chat.loadMessages();
                }
                return;
            }
            default: {
                JSONObject received = (JSONObject) result;
                ChatController chat = this.chat;
                chat.toast("Загрузка вложения запрошена");
                return;
            }
        }
    }
}
