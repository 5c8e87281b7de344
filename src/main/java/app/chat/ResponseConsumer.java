/*
 * Applies a finished request's outcome to a screen, with the behavior chosen by mode. owner is the
 * screen or activity to update, and extra holds what the mode needs: a layout, a callback or a
 * dialog handle. Mode 0 renders a page of customer history and adds a button for the next page.
 * Mode 1 completes a message send, mode 2 stores room info and shows its dialog, mode 3 restores
 * controls after an error, and the default lists new events as tappable rows.
 */
package app.chat;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.material.button.MaterialButton;

import java.text.DateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

import app.tasks.MultiTaskRunnable;
import app.net.retry.ActionCallback;

public final class ResponseConsumer implements Consumer {
    public final int mode;
    public final Object owner;
    public final Object extra;

    public ResponseConsumer(int mode, Object owner, Object extra) {
        this.mode = mode;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void accept(Object value) {
        int i1 = 0;
        Object result = this.extra;
        Object target = this.owner;
        switch (this.mode) {
            case 0:
                JSONObject historyResponse = (JSONObject) value;
                ConversationScreen screen = (ConversationScreen) target;
                // A screen closed while the request was running gets no UI at all, and the
                // response is dropped.
                if (!screen.destroyed) {
                    LinearLayout historyLayout = (LinearLayout) result;
                    // extra is null for the first page, so a fresh list layout is built. Later
                    // pages pass the layout already on screen and append to it.
                    LinearLayout container = historyLayout == null ? screen.createListLayout() : historyLayout;
                    JSONArray items = historyResponse.optJSONArray("items");
                    MainActivity act = screen.activity;
                    // The empty notice is only added on the first page, so an empty later page
                    // adds nothing.
                    if (historyLayout == null && (items == null || items.length() == 0)) {
                        container.addView(UiUtils.createText(act, "Других обращений пока нет", 14, UiUtils.TEXT_HINT));
                    }
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            // Any other status, including a missing one, is shown as "В работе".
                            String statusLabel = switch (item.optString("status")) {
                                case "closed" -> "Закрыт";
                                case "spam" -> "Спам";
                                case "waiting_customer" -> "Ожидает клиента";
                                default -> "В работе";
                            };
                            // Date style 2 is MEDIUM and time style 3 is SHORT. Tapping a row runs
                            // ChatActionTask mode 6 with that history item.
                            container.addView(screen.createButton(DateFormat.getDateTimeInstance(2, 3).format(new Date(item.optLong("createdAt"))) + " · " + statusLabel, new ChatActionTask(screen, item, 6)));
                        }
                    }
                    String nextCursor = ConversationScreen.readString(historyResponse, "nextCursor", "");
                    if (!nextCursor.isEmpty()) {
                        MaterialButton moreButton = screen.createButton("Показать ещё", new ActionCallback(1));
                        // The ActionCallback given at creation is replaced by a listener that
                        // receives the container, this button and the cursor for the next page.
                        moreButton.setOnClickListener(new RemoveViewClickListener(screen, container, moreButton, nextCursor));
                        container.addView(moreButton);
                    }
                    // The first page opens the dialog; later pages append to the existing layout
                    if (historyLayout == null) {
                        ScrollView scrollView = new ScrollView(act);
                        scrollView.addView(container);
                        screen.actionDialog = new AlertDialog.Builder(act).setTitle("Обращения клиента").setView(scrollView).setNegativeButton("Готово", null).show();
                    }
                    break;
                }
                break;
            case 1:
                JSONObject conversationResponse = (JSONObject) value;
                ConversationScreen conversationScreen = (ConversationScreen) target;
                // busy is cleared before the destroyed check, so the flag is reset even when the
                // screen is gone.
                conversationScreen.busy = false;
                if (!conversationScreen.destroyed) {
                    ((Consumer) result).accept(conversationResponse);
                    conversationScreen.lastState = "";
                    conversationScreen.updateComposer();
                    conversationScreen.reload();
                    break;
                }
                break;
            case 2:
                JSONObject roomResponse = (JSONObject) value;
                ChatRoom chatRoom = (ChatRoom) target;
                chatRoom.roomInfo = roomResponse;
                chatRoom.showRoomDialog((JSONObject) result);
                break;
            case 3:
                Throwable throwable = (Throwable) value;
                ChatRoom room = (ChatRoom) target;
                androidx.appcompat.app.AlertDialog handle = (androidx.appcompat.app.AlertDialog) result;
                // The controls at getButton(-1) and getButton(-2) are re-enabled and the handle made cancelable
                // again before the error is shown.
                handle.getButton(-1).setEnabled(true);
                handle.getButton(-2).setEnabled(true);
                handle.setCancelable(true);
                room.activity.showError(throwable);
                break;
            default:
                JSONObject eventsResponse = (JSONObject) value;
                MainActivity mainActivity = (MainActivity) target;
                JSONArray events = UiUtils.optArray("items", eventsResponse);
                int length = events.length();
                LinearLayout rowsContainer = (LinearLayout) result;
                if (length == 0) {
                    rowsContainer.addView(UiUtils.createText(mainActivity, "Новых событий нет", 16, UiUtils.TEXT_HINT));
                }
                for (; i1 < events.length(); i1++) {
                    JSONObject event = events.optJSONObject(i1);
                    if (event != null) {
                        // Each row shows the customer name and the formatted time on two lines.
                        // Tapping runs MultiTaskRunnable mode 16 with that event.
                        rowsContainer.addView(UiUtils.createAccentButton(mainActivity, UiUtils.optText("customerName", event) + "\n" + UiUtils.formatDate(event.optLong("createdAt")), new MultiTaskRunnable(16, mainActivity, event)));
                    }
                }
                break;
        }
    }
}
