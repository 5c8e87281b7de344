/*
 * Applies the outcome of an asynchronous list load, chosen by kind: 0 handles a failed history
 * refresh of a ConversationScreen, and any other kind fills a ConversationsController from a page
 * of dialogs. Both compare requestId with the target's current request counter, so a result from a
 * superseded request changes nothing. The target is typed Object and cast per kind, so kind and
 * target must match.
 */
package app.chat;

import android.view.View;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class DialogListConsumer implements Consumer {

    public final int kind;
    public final Object target;
    public final int requestId;

    public DialogListConsumer(Object target, int requestId, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public final void accept(Object o) {
        switch (this.kind) {
            case 0: {
                Throwable error = (Throwable) o;
                ConversationScreen chat = (ConversationScreen) this.target;
                // Ignore failures of outdated requests.
                if (!chat.destroyed && this.requestId == chat.requestCounter) {
                    chat.loading = false;
                    chat.feedbackView.setText("Не удалось обновить переписку. Нажмите, чтобы повторить.");
                    chat.feedbackView.setTextColor(Color.rgb(168, 62, 62));
                    // The red error text shows even when the list already holds messages.
                    chat.feedbackView.setVisibility(View.VISIBLE);
                    boolean report = ConversationScreen.isRetryable(error);
                    MainActivity activity = chat.activity;
                    // The error is also shown to the user only when isRetryable returns true for
                    // it.
                    if (report) {
                        activity.showError(error);
                    }
                    // On the first load there is nothing to keep, so the list is replaced by a
                    // placeholder and a button that runs TicketActions kind 2.
                    if (chat.historyLoading) {
                        chat.messageList.removeAllViews();
                        TextView placeholder = UiUtils.createText(activity, "Переписка пока не загружена", 16,
                                UiUtils.TEXT_HINT);
                        placeholder.setPadding(UiUtils.dp(activity, 16), UiUtils.dp(activity, 32),
                                UiUtils.dp(activity, 16), UiUtils.dp(activity, 16));
                        chat.messageList.addView(placeholder);
                        chat.messageList.addView(UiUtils.createButton(activity, "Повторить",
                                new TicketActions(chat, 2)));
                    }
                }
                return;
            }
            default: {
                JSONObject response = (JSONObject) o;
                ConversationsController controller = (ConversationsController) this.target;
                // The page is applied only while hasMore is set and the request id is still the
                // latest requestSeq.
                if (controller.hasMore && this.requestId == controller.requestSeq) {
                    controller.loading = false;
                    ArrayList items = controller.items;
                    // The page replaces the list rather than appending to it; null entries in
                    // items are skipped.
                    items.clear();
                    JSONArray array = UiUtils.optArray("items", response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            items.add(item);
                        }
                    }
                    controller.adapter.notifyDataSetChanged();
                    // The title is the queue label, a middle dot and the server total, e.g. queue
                    // "closed" with total 7 gives the closed label followed by " · 7"; unknown
                    // queues use the general label.
                    controller.titleView.setText(new StringBuilder()
                            .append(controller.queue.equals("closed") ? "Решённые"
                                    : controller.queue.equals("waiting") ? "Ждём клиента"
                                    : controller.queue.equals("warehouse") ? "Со склада"
                                    : "Диалоги")
                            .append(" · ")
                            .append(response.optInt("total")).toString());
                    controller.statusView.setText("По выбранным фильтрам диалогов нет");
                    // The empty-filter notice shows only when the page had no usable items.
                    controller.statusView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    controller.loadMoreButton.setVisibility(
                            !response.isNull("nextCursor") && controller.pageSize < 500 ? View.VISIBLE : View.GONE);
                    JSONObject unreadChannels = response.optJSONObject("unreadChannels");
                    // Sum of all channel counts, e.g. {"telegram":2,"vk":3} gives 5.
                    int totalUnread = 0;
                    if (unreadChannels != null) {
                        Iterator<String> keys = unreadChannels.keys();
                        while (keys.hasNext()) {
                            totalUnread += unreadChannels.optInt(keys.next());
                        }
                    }
                    for (Map.Entry entry : (Set<Map.Entry>) controller.channelButtons.entrySet()) {
                        String key = (String) entry.getKey();
                        String label = key.equals("all") ? "Все"
                                : key.equals("website") ? "Сайт"
                                : key.equals("telegram") ? "TG"
                                : key.equals("vk") ? "ВК" : UiUtils.platformLabel(key);
                        int unread;
                        // The "all" button shows the sum and the others their own count; with the
                        // counts above "all" gets " 5", vk gets " 3", and a channel with 0 shows
                        // its label alone.
                        if (key.equals("all")) {
                            unread = totalUnread;
                        } else if (unreadChannels == null) {
                            unread = 0;
                        } else {
                            unread = unreadChannels.optInt(key);
                        }
                        ((Button) entry.getValue()).setText(new StringBuilder().append(label)
                                .append(unread > 0 ? " " + unread : "").toString());
                        ((Button) entry.getValue()).setBackgroundTintList(ColorStateList.valueOf(
                                key.equals(controller.channel) ? UiUtils.ACCENT : UiUtils.SURFACE));
                        ((Button) entry.getValue()).setTextColor(
                                key.equals(controller.channel) ? -1 : UiUtils.ACCENT);
                    }
                }
                return;
            }
        }
    }

}
