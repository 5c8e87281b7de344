/*
 * Applies the result of a background call to the UI, and kind decides how value, owner and extra
 * are cast and used. Kind 0 renders a page of a customer's past requests, either into a new
 * section shown in a dialog or appended to an existing container. Kinds 1 to 3 finish conversation
 * and room actions, and any other kind fills a list with event rows.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import actions.ButtonClickAction;

import com.google.android.material.button.MaterialButton;

import java.text.DateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

import app.tasks.MultiTaskRunnable;

public final class ResultConsumer2 implements Consumer {
  public final Object owner;
  public final Object extra;
  public final int kind;

  public ResultConsumer2(int kind, Object owner, Object extra) {
    this.kind = kind;
    this.owner = owner;
    this.extra = extra;
  }

  @Override
  public final void accept(Object value) {
    Object payload = value;
    Object holder = owner;
    Object controller = extra;
    switch (kind) {
      case 0: {
        JSONObject body = (JSONObject) payload;
        ConversationView target = (ConversationView) holder;
        // A released view ignores late results, so nothing is added to a view that is no longer in
        // use.
        if (target.released) return;
        LinearLayout containerRef = (LinearLayout) controller;
        // A null extra marks the first page, which creates a new section, may add the empty hint
        // and opens a dialog at the end. Later pages pass the existing container and only append
        // to it.
        LinearLayout container = containerRef == null ? target.createSection() : containerRef;
        JSONArray items = body.optJSONArray("items");
        MainActivity activity = target.activity;
        if (containerRef == null && (items == null || items.length() == 0)) {
          container.addView(
              UiUtils.createText(activity, "Других обращений пока нет", 14, UiUtils.TEXT_HINT));
        }
        for (int itemIndex = 0; items != null && itemIndex < items.length(); itemIndex++) {
          JSONObject item = items.optJSONObject(itemIndex);
          if (item == null) continue;

          String status;
          // Only closed, waiting_customer and spam get their own labels. Any other status,
          // including an empty or missing one, shows the in-progress label.
          switch (item.optString("status")) {
            case "closed":
              status = "Закрыт";
              break;
            case "waiting_customer":
              status = "Ожидает клиента";
              break;
            case "spam":
              status = "Спам";
              break;
            default:
              status = "В работе";
          }
          String label =
              DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                  .format(new Date(item.optLong("createdAt")))
                  + " · "
                  + status;
          MaterialButton itemButton =
              target.createButton(label, new ActionRunnable(target, item, 10));
          container.addView(itemButton);
        }
        String nextCursor = ConversationView.optStringOr(body, "nextCursor", "");
        // The load-more button is added only when nextCursor is non-empty. Its listener receives
        // the container, the button itself and the cursor, so the next page can go into the same
        // container.
        if (!nextCursor.isEmpty()) {
          MaterialButton moreButton =
              target.createButton("Показать ещё", new ButtonClickAction(1));
          moreButton.setOnClickListener(
              new RemoveViewClickListener(target, container, moreButton, nextCursor));
          container.addView(moreButton);
        }
        if (containerRef == null) {
          ScrollView scroll = new ScrollView(activity);
          scroll.addView(container);
          target.pendingDialog =
              new AlertDialog.Builder(activity)
                  .setTitle("Обращения клиента")
                  .setView(scroll)
                  .setNegativeButton("Готово", null)
                  .show();
        }
        return;
      }
      case 1: {
        JSONObject body = (JSONObject) payload;
        ConversationView target = (ConversationView) holder;
        // busy is cleared before the released check, so the flag is reset even when the view is
        // gone.
        target.busy = false;
        if (target.released) return;

        ((Consumer) controller).accept(body);
        target.lastState = "";
        target.renderHandoff();
        target.reload();
        return;
      }
      case 2: {
        JSONObject result = (JSONObject) payload;
        ChatRoomView target = (ChatRoomView) holder;
        // roomInfo is stored before showRoomSettings runs, so that call sees the new result.
        target.roomInfo = result;
        target.showRoomSettings((JSONObject) controller);
        return;
      }
      case 3: {
        Throwable error = (Throwable) payload;
        ChatRoomView target = (ChatRoomView) holder;
        g.f_2 dialog = (g.f_2) controller;
        // On error, the dialog's positive and negative buttons and its cancelability are restored
        // before the error is shown.
        dialog.d(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        dialog.d(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
        dialog.setCancelable(true);
        target.activity.showError(error);
        return;
      }
      default: {
        JSONObject response = (JSONObject) payload;
        MainActivity activity = (MainActivity) holder;
        JSONArray items = UiUtils.optArray("items", response);
        LinearLayout list = (LinearLayout) controller;
        // An empty items array produces a single hint row, and null entries in a non-empty array
        // are skipped.
        if (items.length() == 0) {
          list.addView(
              UiUtils.createText(activity, "Новых событий нет", 16, UiUtils.TEXT_HINT));
        }
        for (int index = 0; index < items.length(); index++) {
          JSONObject item = items.optJSONObject(index);
          if (item == null) continue;
          String title = UiUtils.optText("customerName", item);
          String subtitle = UiUtils.formatDate(item.optLong("createdAt"));
          View row =
              UiUtils.createAccentButton(
                  activity, title + "\n" + subtitle, new MultiTaskRunnable(16, activity, item));
          list.addView(row);
        }
        return;
      }
    }
  }
}
