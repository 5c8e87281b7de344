/*
 * Applies finished list or chat requests, with kind choosing the role. Kind 0 handles a failed
 * chat refresh on a ChatController, and the default branch applies a loaded page of conversations
 * to a ConversationList. Each instance stores the generation counter from when its request began.
 * A result whose generation no longer matches the target's current counter is ignored, so an older
 * request cannot overwrite a newer one.
 */
package app.chat;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import util.KeyUtils;

public final class DialogUpdateHandler implements Consumer {
    public final int kind;
    /**
     * A ChatController for kind 0 and a ConversationList for any other kind; the type is only
     * checked by the casts in accept.
     */
    public final Object target;
    public final int generation;

    public DialogUpdateHandler(Object screenOrList, int generation, int kind) {
        this.kind = kind;
        this.target = screenOrList;
        this.generation = generation;
    }

    @Override
    public final void accept(Object t) {
        switch (this.kind) {
            case 0:
                Throwable error = (Throwable) t;
                ChatController chat = (ChatController) target;
                // Ignore results of an outdated refresh
                if (chat.released || generation != chat.refreshGeneration) {
                    return;
                }
                // On a current failure the loading flag is cleared and a red retry hint is shown
                // in the counter label.
                chat.loadingOlder = false;
                chat.counterLabel.setText("Не удалось обновить переписку. Нажмите, чтобы повторить.");
                chat.counterLabel.setTextColor(Color.rgb(168, 62, 62));
                chat.counterLabel.setVisibility(View.VISIBLE);
                // Only auth errors also reach the activity's error display.
                if (ChatController.isAuthError(error)) {
                    chat.activity.showError(error);
                }
                // When the first history load fails, the list is replaced by a placeholder and a
                // retry button that runs ChatActionRunnable kind 2.
                if (chat.historyLoading) {
                    chat.messageList.removeAllViews();
                    TextView status = UiUtils.createText(chat.activity, "Переписка пока не загружена", 16, UiUtils.TEXT_HINT);
                    status.setPadding(UiUtils.dp(chat.activity, 16), UiUtils.dp(chat.activity, 32), UiUtils.dp(chat.activity, 16), UiUtils.dp(chat.activity, 16));
                    chat.messageList.addView(status);
                    chat.messageList.addView(UiUtils.createButton(chat.activity, "Повторить", new ChatActionRunnable(chat, 2)));
                }
                return;
            default:
                JSONObject response = (JSONObject) t;
                ConversationList list = (ConversationList) target;
                // The page is applied only while list.hasMore is true and the generation matches;
                // otherwise the method returns without changing loading.
                if (!list.hasMore || generation != list.requestGeneration) {
                    return;
                }
                list.loading = false;
                // The page replaces the list contents rather than appending, and null entries are
                // skipped.
                list.conversations.clear();
                JSONArray items = UiUtils.optArray("items", response);
                for (int index = 0; index < items.length(); index++) {
                    JSONObject entity = items.optJSONObject(index);
                    if (entity != null) {
                        list.conversations.add(entity);
                    }
                }
                list.adapter.delegate.notifyChanged();
                // For example, queue "waiting" with total 12 gives "Ждём клиента · 12"; any queue
                // other than "closed" or "waiting" uses the general title.
                list.titleView.setText((list.queue.equals("closed") ? "Решённые" : list.queue.equals("waiting") ? "Ждём клиента" : "Диалоги") + " · " + response.optInt("total"));
                list.subtitleView.setText("По выбранным фильтрам диалогов нет");
                list.subtitleView.setVisibility(list.conversations.isEmpty() ? View.VISIBLE : View.GONE);
                // The more button appears only when nextCursor is non-null and pageLimit is below
                // 500.
                list.moreButton.setVisibility(!response.isNull("nextCursor") && list.pageLimit < 500 ? View.VISIBLE : View.GONE);
                JSONObject counts = response.optJSONObject("unreadChannels");
                // The "all" tab shows the sum of every channel count; for example,
                // {"website":2,"vk":3} gives 5 for "all" and 2 for "website".
                int totalUnread = 0;
                if (counts != null) {
                    Iterator<String> keys = counts.keys();
                    while (keys.hasNext()) {
                        totalUnread += counts.optInt(keys.next());
                    }
                }
                // Each entry of conversationsById pairs a channel key with its tab Button, and
                // every tab is relabelled and restyled on each page.
                for (Map.Entry<String, Button> tab : list.conversationsById.entrySet()) {
                    String key = tab.getKey();
                    String label = key.equals("all") ? "Все" : key.equals("website") ? "Сайт" : key.equals("telegram") ? "TG" : key.equals("vk") ? "ВК" : UiUtils.platformLabel(key);
                    int unread = key.equals("all") ? totalUnread : (counts == null ? 0 : counts.optInt(key));
                    // A count is appended only when it is above zero.
                    tab.getValue().setText(label + (unread > 0 ? KeyUtils.withCount(" ", unread) : ""));
                    // The tab whose key equals list.channel gets an accent background with white
                    // text, and the others get a surface background with accent text.
                    tab.getValue().setBackgroundTintList(ColorStateList.valueOf(key.equals(list.channel) ? UiUtils.ACCENT : UiUtils.SURFACE));
                    tab.getValue().setTextColor(key.equals(list.channel) ? Color.WHITE : UiUtils.ACCENT);
                }
        }
    }
}
