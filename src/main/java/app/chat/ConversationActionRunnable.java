/*
 * Runs one of three actions on a ConversationList, picked by the action code given at
 * construction. Code 0 builds a filter dialog with a queue spinner, an "only awaiting reply"
 * checkbox and a department spinner, each preset from the list's current queue, readFilter and
 * group. Applying hands the value lists and widgets to FilterApplyListener, which maps the chosen
 * positions back to values, and the reset button goes to DialogClickHandler variant 2. Code 1
 * reloads with the current filters. Any other code raises the page limit and reloads.
 */
package app.chat;

import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class ConversationActionRunnable implements Runnable {
    public final int action;
    public final ConversationList list;

    public ConversationActionRunnable(ConversationList list, int action) {
        this.action = action;
        this.list = list;
    }

    @Override
    public final void run() {
        ConversationList list = this.list;
        switch (this.action) {
            case 0:
                MainActivity activity = list.activity;
                LinearLayout dialogContent = UiUtils.createVerticalLayout(activity);
                UiUtils.setPaddingDp(dialogContent, 16);
                // queueValues and queueLabels are parallel by index, so spinner position i stands
                // for queueValues[i]; their order must stay the same in both arrays.
                String[] queueValues = {"active", "waiting", "closed", "spam"};
                String[] queueLabels = {"Активные", "Ждём клиента", "Вопрос решён", "Спам"};
                final Spinner queueSpinner = new Spinner(activity);
                queueSpinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, queueLabels));
                // indexOf gives -1 when list.queue is not one of the four values, and Math.max
                // turns that into position 0 ("active").
                queueSpinner.setSelection(Math.max(0, Arrays.asList(queueValues).indexOf(list.queue)));
                dialogContent.addView(UiUtils.createText(activity, "Статус диалогов", 14, UiUtils.TEXT_HINT));
                dialogContent.addView(queueSpinner);
                final CheckBox unreadCheckBox = new CheckBox(activity);
                unreadCheckBox.setText("Только ожидающие ответа");
                // The checkbox is ticked only when readFilter is exactly "unread"; any other value
                // shows it unticked.
                unreadCheckBox.setChecked(list.readFilter.equals("unread"));
                dialogContent.addView(unreadCheckBox);
                final ArrayList<String> groupValues = new ArrayList<>();
                ArrayList<String> groupLabels = new ArrayList<>();
                // "all" and "general" always take positions 0 and 1, and the user's groups follow.
                // groupValues and groupLabels are appended in step, so spinner position i stands
                // for groupValues.get(i).
                groupValues.add("all");
                groupLabels.add("Все отделы");
                groupValues.add("general");
                groupLabels.add("Без отдела");
                JSONArray groups = UiUtils.optArray("groups", activity.userData);
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.optJSONObject(i);
                    // Null entries are skipped in both lists at once, which keeps values and
                    // labels aligned. A group without an "id" or "name" still adds an empty
                    // string.
                    if (group != null) {
                        groupValues.add(group.optString("id"));
                        groupLabels.add(group.optString("name"));
                    }
                }
                final Spinner groupSpinner = new Spinner(activity);
                groupSpinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, groupLabels));
                // An unknown current group falls back to position 0 ("all"), the same way as the
                // queue.
                groupSpinner.setSelection(Math.max(0, groupValues.indexOf(list.group)));
                dialogContent.addView(UiUtils.createText(activity, "Отдел", 14, UiUtils.TEXT_HINT));
                dialogContent.addView(groupSpinner);
                H.j_2 dialogBuilder = new H.j_2(activity);
                g.b_2 alertParams = (g.b_2) dialogBuilder.h;
                alertParams.d = "Фильтры";
                alertParams.p = dialogContent;
                dialogBuilder.d("Применить", new FilterApplyListener(list, queueValues, queueSpinner, unreadCheckBox, groupValues, groupSpinner));
                DialogClickHandler resetHandler = new DialogClickHandler(2, list);
                alertParams.j = "Сбросить";
                alertParams.k = resetHandler;
                dialogBuilder.c();
                dialogBuilder.f();
                break;
            case 1:
                // loadConversations does nothing while a load is running or once hasMore is false.
                list.loadConversations(false);
                break;
            // Adds 50 to pageLimit, capped at 500. For example 480 becomes min(500, 530) = 500,
            // and 500 stays 500. The reload asks for the larger limit in one request and is not
            // sent as an append.
            default:
                list.pageLimit = Math.min(500, list.pageLimit + 50);
                list.loadConversations(false);
                break;
        }
    }
}
