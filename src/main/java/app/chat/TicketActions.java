/*
 * Runs a conversation screen's actions, chosen by code. They cover paging older messages, refresh,
 * reopen, close with a reason, transfer, spam, priority, tags, attaching files, sending, clearing
 * a reply, and building the overflow menu. The menu branch creates more TicketActions for its
 * entries, so one screen can hold many of these runnables. Async work goes through the activity's
 * runAsyncWithErrorHandler, with ChatEventConsumer codes receiving results and errors. The flags
 * checked here (loading, sending, busy, refreshing) stop a second request from starting while one
 * is running.
 */
package app.chat;

import android.view.View;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.background.ApiCallable;
import androidx.appcompat.widget.AppCompatEditText;
import ru.calvinor.app.MainActivity;

public final class TicketActions implements Runnable {
    public final ConversationScreen screen;
    public final int action;

    public TicketActions(ConversationScreen ticket, int i) {
        this.action = i;
        this.screen = ticket;
    }

    @Override
    public final void run() {
        // Set only in the send branch, when a reply target exists.
        boolean hasReply = false;
        switch (this.action) {
            case 0: {
                // Paging stops when the screen is gone, a page is already loading, or no more
                // messages are reported.
                if (this.screen.destroyed || this.screen.loadingOlder || !this.screen.hasOlder) {
                    return;
                }
                long cursor = this.screen.minSeq;
                // Long.MAX_VALUE is treated as having no cursor to page from.
                if (cursor == Long.MAX_VALUE) {
                    return;
                }
                // Marked before the request so another trigger returns early; the result and error
                // go to ChatEventConsumer codes 5 and 6.
                this.screen.loadingOlder = true;
                this.screen.setBusy(false, true);
                this.screen.activity.runAsyncWithErrorHandler(new RoomCallable(this.screen, cursor, 0), new ChatEventConsumer(this.screen, 5), new ChatEventConsumer(this.screen, 6));
                return;
            }
            case 1:
                this.screen.showClientCard();
                return;
            case 2:
                this.screen.refreshChat();
                return;
            case 3:
                this.screen.sendAction("reopen", null);
                return;
            case 4: {
                AppCompatEditText reasonField = UiUtils.createInput(this.screen.activity, "Причина закрытия", false);
                // The field is prefilled with a default reason that the user can edit.
                reasonField.setText("Вопрос решён");
                ViewGroup content = screen.buildDialogContent();
                content.addView(reasonField);
                // The positive button gets no listener here; the dialog, screen and reason field
                // are handed to DialogShowListener action 1 when the dialog is shown.
                AlertDialog dialog = new AlertDialog.Builder(this.screen.activity).setTitle("Закрыть диалог").setView(content).setPositiveButton("Закрыть", null).setNegativeButton("Отмена", null).create();
                dialog.setOnShowListener(new DialogShowListener(1, dialog, screen, reasonField));
                dialog.show();
                return;
            }
            case 5:
                // The transfer request is skipped while a refresh runs or the screen is
                // unavailable; results go to ChatEventConsumer 3 and errors to 4.
                if (!this.screen.loading && this.screen.isAvailable()) {
                    this.screen.activity.runAsyncWithErrorHandler(new ApiCallable(1, this.screen), new ChatEventConsumer(this.screen, 3), new ChatEventConsumer(this.screen, 4));
                    return;
                }
                return;
            case 6:
                new AlertDialog.Builder(this.screen.activity).setTitle("Отметить как спам?").setMessage("Диалог будет закрыт и перемещён в спам.").setPositiveButton("В спам", new TicketChoiceListener(this.screen, 0)).setNegativeButton("Отмена", null).show();
                return;
            case 7:
                new AlertDialog.Builder(this.screen.activity).setTitle("Приоритет диалога").setItems(new String[]{"Обычный", "Высокий", "Срочный"}, new TicketChoiceListener(this.screen, 1)).setNegativeButton("Отмена", null).show();
                return;
            case 8: {
                AppCompatEditText tagsField = UiUtils.createInput(this.screen.activity, "Метки через запятую", false);
                try {
                    // Tags are stored as a JSON array string; a missing value defaults to an empty
                    // array.
                    JSONArray jsonArray = new JSONArray(this.screen.conversation.optString("tags", "[]"));
                    ArrayList arrayList = new ArrayList();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        arrayList.add(jsonArray.optString(i));
                    }
                    // For example, ["vip","return"] becomes "vip, return" in the editable field.
                    tagsField.setText(TextUtils.join(", ", arrayList));
                } catch (Exception e) {
                }
                // A malformed tags string is swallowed above, so the dialog still opens with an
                // empty field.
                ViewGroup content = screen.buildDialogContent();
                content.addView(tagsField);
                AlertDialog dialog = new AlertDialog.Builder(this.screen.activity).setTitle("Метки диалога").setView(content).setPositiveButton("Сохранить", null).setNegativeButton("Отмена", null).create();
                // Uses the same deferred button handling as closing, with DialogShowListener
                // action 0 for tags.
                dialog.setOnShowListener(new DialogShowListener(0, dialog, screen, tagsField));
                dialog.show();
                return;
            }
            case 9:
                this.screen.reloadAll();
                return;
            case 10:
                if (!this.screen.uploading && !this.screen.sending && this.screen.isAvailable()) {
                    // Allows at most 10 attachments per message; at the limit the picker does not
                    // open.
                    if (this.screen.attachments.size() >= 10) {
                        this.screen.showMessage("В сообщении может быть до 10 файлов");
                        return;
                    } else {
                        ChatEventConsumer onPicked = new ChatEventConsumer(this.screen, 7);
                        MainActivity activity = this.screen.activity;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Прикрепить");
                        String[] items = {"Фото или документ", "Снять фото"};
                        // DialogClickHandler action 2 gets the activity and
                        // ChatEventConsumer 7, which receives the picked file.
                        DialogClickHandler listener = new DialogClickHandler(2, activity, onPicked);
                        builder.setItems(items, listener);
                        builder.show();
                        return;
                    }
                }
                return;
            case 11:
                if (!this.screen.sending && !this.screen.uploading && this.screen.isAvailable()) {
                    String text = this.screen.composerField.getText().toString().trim();
                    // A send needs either non-empty trimmed text or at least one attachment.
                    if (!text.isEmpty() || !this.screen.attachments.isEmpty()) {
                        String channel = this.screen.conversation.optString("channel");
                        String limitMessage = "";
                        // Each channel limits text length and attachments; notes are not sent to the channel
                        if (text.length() > 5000) {
                            limitMessage = "Сообщение — не более 5000 символов";
                        } else if (!this.screen.noteMode) {
                            // For example, on Avito one photo with empty text and no reply passes;
                            // the same photo with any text or a reply target is refused.
                            if ("avito".equals(channel) && (text.length() > 1000 || this.screen.attachments.size() > 1 || (!this.screen.attachments.isEmpty() && (!text.isEmpty() || this.screen.quote != null)))) {
                                limitMessage = "Авито: текст до 1000 символов или одно фото без подписи. Фото и цитату отправьте отдельно.";
                            } else if ("telegram".equals(channel) && (this.screen.attachments.size() > 1 || text.length() > (this.screen.attachments.isEmpty() ? 4096 : 1024))) {
                                limitMessage = "Telegram: одно вложение; текст до 4096 символов, подпись к файлу — до 1024.";
                            } else if ("max".equals(channel) && (this.screen.attachments.size() > 1 || text.length() > 4000)) {
                                limitMessage = "MAX: одно вложение и текст до 4000 символов.";
                            }
                        }
                        // Any limit message stops the send and leaves the input and attachments
                        // untouched.
                        if (!limitMessage.isEmpty()) {
                            this.screen.showMessage(limitMessage);
                            return;
                        }
                        boolean note = this.screen.noteMode;
                        // The untrimmed input is kept so DraftSentConsumer gets the text exactly
                        // as typed.
                        String draftText = this.screen.composerField.getText().toString();
                        JSONObject replyTo = this.screen.quote;
                        if (replyTo != null) {
                            hasReply = true;
                        }
                        String replyToId;
                        if (hasReply) {
                            // The reply id comes from the quoted message's id field; an empty id
                            // leaves replyToId out of the body.
                            replyToId = replyTo.optString("id");
                        } else {
                            replyToId = "";
                        }
                        JSONArray attachmentIds = new JSONArray();
                        // Only the attachment ids go into the body.
                        for (JSONObject attachment : this.screen.attachments) {
                            attachmentIds.put(attachment.optString("id"));
                        }
                        JSONObject body = ConversationScreen.buildBody("body", text, "note", note, "attachmentIds", attachmentIds);
                        if (!replyToId.isEmpty()) {
                            ConversationScreen.putField(body, "replyToId", replyToId);
                        }
                        // postMessage gets the endpoint and body; its string result feeds
                        // requestIdFor and DraftSentConsumer.
                        String postMessage = screen.postMessage(screen.endpointBase() + "/messages", body);
                        // The request id is added to the body only after postMessage has been
                        // given it.
                        ConversationScreen.putField(body, "requestId", this.screen.requestIdFor(postMessage));
                        // sending blocks the send, attach and clear-reply branches until the
                        // handlers run.
                        this.screen.sending = true;
                        this.screen.updateSendState();
                        this.screen.draftQuote = "";
                        // The quote bar hides as soon as the send starts.
                        this.screen.feedbackView.setVisibility(View.GONE);
                        // ChatRequestCallable action 0 sends the body. DraftSentConsumer receives
                        // success with the postMessage result, the note flag and the raw text;
                        // ChatEventConsumer 0 handles errors.
                        this.screen.activity.runAsyncWithErrorHandler(new ChatRequestCallable(this.screen, body, 0), new DraftSentConsumer(this.screen, postMessage, note, draftText), new ChatEventConsumer(this.screen, 0));
                        return;
                    }
                    return;
                }
                return;
            case 12:
                // The reply target is kept while a send is in flight.
                if (!this.screen.sending) {
                    this.screen.quote = null;
                    this.screen.resetInput();
                    this.screen.renderQuoteAndFiles();
                    return;
                }
                return;
            case 13: {
                ArrayList labels = new ArrayList();
                ArrayList actions = new ArrayList();
                labels.add("Карточка клиента");
                // Labels and actions are added in pairs, so index i in the menu runs actions[i]
                // through DialogClickListener.
                actions.add(new TicketActions(screen, 1));
                labels.add("Обновить переписку");
                actions.add(new TicketActions(screen, 2));
                // Status, priority and tag entries appear only for editable, non-read-only
                // conversations.
                if (screen.canEdit() && !screen.historyLoading) {
                    String status = screen.conversation.optString("status");
                    // Closed or spam conversations offer reopening in place of the status, close,
                    // transfer and spam entries.
                    if ("closed".equals(status) || "spam".equals(status)) {
                        labels.add("Открыть диалог");
                        actions.add(new TicketActions(screen, 3));
                    } else {
                        // The label depends on whether status is waiting_customer;
                        // ChatActionRunnable action 0 receives the current status.
                        labels.add("waiting_customer".equals(status) ? "Вернуть в работу" : "Ожидать клиента");
                        actions.add(new ChatActionRunnable(screen, status, 0));
                        labels.add("Закрыть диалог");
                        actions.add(new TicketActions(screen, 4));
                        // Transfer is offered only when both isDemo and historyOnly are 0.
                        if (screen.conversation.optInt("isDemo") == 0 && screen.conversation.optInt("historyOnly") == 0) {
                            labels.add("Передать в отдел");
                            actions.add(new TicketActions(screen, 5));
                        }
                        labels.add("Отметить как спам");
                        actions.add(new TicketActions(screen, 6));
                    }
                    labels.add("Приоритет");
                    actions.add(new TicketActions(screen, 7));
                    labels.add("Метки");
                    actions.add(new TicketActions(screen, 8));
                    boolean tagged = screen.isTagged();
                    // The label and TagsUpdater both use the current isTagged state, so this
                    // single entry either adds or removes the tag.
                    labels.add(tagged ? "Со склада · снять метку" : "Со склада · добавить метку");
                    actions.add(new TagsUpdater(screen, tagged));
                }
                new AlertDialog.Builder(screen.activity).setTitle("Диалог").setItems((CharSequence[]) labels.toArray(new String[0]), new DialogClickListener(0, actions)).setNegativeButton("Отмена", null).show();
                return;
            }
            default:
                // Any other code starts BackgroundCallable 0, with ResponseConsumer 0 for the
                // result and ChatEventConsumer 1 for errors.
                screen.activity.runAsyncWithErrorHandler(new BackgroundCallable(0, screen, null), new ResponseConsumer(0, screen, null), new ChatEventConsumer(screen, 1));
                return;
        }
    }
}
