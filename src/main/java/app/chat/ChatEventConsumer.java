/*
 * Applies results and failures of conversation requests to a ConversationScreen, chosen by kind:
 * sends, handoffs, handoff targets, older history pages, picked files, status actions and
 * attachment downloads. Most branches check destroyed before touching views, but flags such as
 * sending and loadingHistory are reset first, so they are cleared even after the screen closes.
 * The argument is cast per kind, so each kind must get the type its branch expects.
 */
package app.chat;

import android.view.View;
import android.app.AlertDialog;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatEventConsumer implements Consumer {

    public final int kind;
    public final ConversationScreen chat;

    static void onSendFailed(ConversationScreen chat, Throwable error) {
        chat.sending = false;
        if (chat.destroyed) {
            return;
        }
        chat.updateStatus();
        // The message is kept in draftQuote as well as shown, with the error description and a
        // hint to press send again.
        String text = chat.draftQuote = "Не отправлено: " + ConversationScreen.describeError(error)
                + "\nНажмите «Отправить», чтобы повторить.";
        chat.feedbackView.setText(text);
        chat.feedbackView.setTextColor(Color.rgb(168, 62, 62));
        chat.feedbackView.setVisibility(View.VISIBLE);
        // The error dialog is shown only when isRetryable returns true.
        if (ConversationScreen.isRetryable(error)) {
            chat.activity.showError(error);
        }
        // On a conflict the server state has changed: reload the history.
        if (error instanceof ApiException && ((ApiException) error).statusCode == 409) {
            chat.reloadHistory();
        }
    }

    public ChatEventConsumer(ConversationScreen chat, int kind) {
        this.kind = kind;
        this.chat = chat;
    }

    @Override
    public final void accept(Object o) {
        switch (this.kind) {
            case 0:
                onSendFailed(chat, (Throwable) o);
                return;
            case 1: {
                Throwable error = (Throwable) o;
                if (!chat.destroyed) {
                    chat.activity.showError(error);
                }
                return;
            }
            case 2: {
                JSONObject response = (JSONObject) o;
                // This branch updates state even after the screen is destroyed; the new
                // lastHandoff is stored and the pending handoff is set to JSON null.
                if (response.has("lastHandoff")) {
                    ConversationScreen.putValue(chat.handoffState, "lastHandoff", response.optJSONObject("lastHandoff"));
                    ConversationScreen.putValue(chat.handoffState, "handoff", JSONObject.NULL);
                }
                return;
            }
            case 3: {
                JSONObject response = (JSONObject) o;
                if (!chat.destroyed) {
                    // The raw response and its load time are cached on the screen.
                    chat.roomsState = response;
                    chat.lastRefreshAt = System.currentTimeMillis();
                    JSONArray targets = response.optJSONArray("targets");
                    // list and names are filled in step, so the index picked in the dialog is the
                    // index into list that TargetPickListener receives.
                    ArrayList list = new ArrayList<>();
                    ArrayList names = new ArrayList<>();
                    for (int i = 0; targets != null && i < targets.length(); i++) {
                        JSONObject target = targets.optJSONObject(i);
                        // Skip the department the conversation already belongs to.
                        if (target != null && !target.optString("groupId")
                                .equals(ConversationScreen.stringOf(chat.conversation, "groupId", ""))) {
                            list.add(target);
                            names.add(target.optString("name"));
                        }
                    }
                    // When every target is filtered out, a notice replaces the dialog.
                    if (list.isEmpty()) {
                        chat.showNotice("Нет доступных отделов для передачи");
                    } else {
                        new AlertDialog.Builder(chat.activity)
                                .setTitle("Передать диалог в отдел")
                                .setItems((CharSequence[]) names.toArray(new String[0]),
                                        new DialogClickHandler(0, chat, list))
                                .setNegativeButton("Отмена", null).show();
                    }
                }
                return;
            }
            case 4: {
                Throwable error = (Throwable) o;
                if (!chat.destroyed) {
                    chat.activity.showError(error);
                }
                return;
            }
            case 5: {
                JSONObject response = (JSONObject) o;
                // Cleared before the destroyed check, so it is reset whether or not the screen is
                // alive.
                chat.loadingOlder = false;
                if (!chat.destroyed) {
                    // The older page is added with false, and hasMore is taken from the response,
                    // which is false when missing.
                    chat.addMessages(response.optJSONArray("messages"), false);
                    chat.hasOlder = response.optBoolean("hasMore");
                    chat.render(false, true);
                }
                return;
            }
            case 6: {
                Throwable error = (Throwable) o;
                chat.loadingOlder = false;
                if (!chat.destroyed) {
                    chat.render(false, true);
                    chat.activity.showError(error);
                }
                return;
            }
            case 7: {
                List files = (List) o;
                // Files are taken only when the list is non-empty, attaching is allowed and no
                // send or upload is running.
                if (!chat.destroyed && files != null && !files.isEmpty() && chat.canAttach() && !chat.sending
                        && !chat.uploading) {
                    int count = chat.attachments.size();
                    // At most 10 attachments per message, counted together, e.g. 3 attached plus 8
                    // picked is 11 and is refused with a notice.
                    if (files.size() + count > 10) {
                        chat.showNotice("В одном сообщении — до 10 файлов");
                    } else {
                        chat.uploading = true;
                        chat.updateStatus();
                        // A copy of the picked files is uploaded starting at index 0, collecting
                        // results into a new empty list.
                        chat.uploadFiles(new ArrayList<>(files), 0, new ArrayList<>());
                    }
                }
                return;
            }
            case 8: {
                JSONObject response = (JSONObject) o;
                // busy is cleared even after the screen closed, as on failure (kind 9).
                chat.busy = false;
                if (chat.destroyed) {
                    return;
                }
                // A response without status is not taken as the conversation, but the header,
                // actions and status are redrawn anyway.
                if (response.has("status")) {
                    chat.conversation = response;
                }
                chat.updateHeader();
                chat.updateActions();
                chat.updateStatus();
                return;
            }
            case 9: {
                Throwable error = (Throwable) o;
                // actionInProgress is cleared first; the pending action is dropped and history
                // reloaded after the error is shown.
                chat.busy = false;
                if (!chat.destroyed) {
                    chat.lastState = "";
                    chat.updateActions();
                    chat.activity.showError(error);
                    chat.reloadHistory();
                }
                return;
            }
            default:
                // Every kind above 9 shows only a notice that the download was requested.
                chat.showNotice("Загрузка вложения запрошена");
        }
    }

}
