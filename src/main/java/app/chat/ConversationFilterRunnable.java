/*
 * Runs one of three actions on a ConversationsController, chosen by mode: 0 builds and shows a
 * dialog of list filters, 1 reloads the list, and any other value grows the page and reloads. The
 * dialog's spinners and checkbox start from the controller's queue, group and readFilter. They are
 * handed to FilterApplyListener, which writes the chosen values back.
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

public final class ConversationFilterRunnable implements Runnable {
    public final int mode;
    public final ConversationsController controller;

    public ConversationFilterRunnable(ConversationsController conversationsController, int i) {
        this.mode = i;
        this.controller = conversationsController;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                LinearLayout layout = UiUtils.createVerticalLayout(controller.activity);
                UiUtils.setPaddingDp(layout, 16);
                // queueValues is index-aligned with the queueSpinner's label array, so a selected
                // position maps directly to the queue value. The two arrays must change together.
                String[] queueValues = new String[]{"active", "waiting", "warehouse", "closed", "spam"};
                Spinner queueSpinner = new Spinner(controller.activity);
                queueSpinner.setAdapter(new ArrayAdapter(controller.activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"Активные", "Ждём клиента", "Со склада", "Вопрос решён", "Спам"}));
                // An unknown queue gives indexOf -1, which Math.max turns into the first entry.
                queueSpinner.setSelection(Math.max(0, Arrays.asList(queueValues).indexOf(controller.queue)));
                // groupIds and groupNames are parallel lists: the name at a queueSpinner position has
                // its id at the same index in groupIds. The fixed entries "all" and "general" come
                // first, followed by the groups from userData.
                ArrayList<String> groupIds = new ArrayList<String>();
                ArrayList<String> groupNames = new ArrayList<String>();
                groupIds.add("all");
                groupNames.add("Все отделы");
                groupIds.add("general");
                groupNames.add("Без отдела");
                JSONArray groups = UiUtils.optArray("groups", controller.activity.userData);
                for (int i = 0; i < groups.length(); ++i) {
                    JSONObject groupObject = groups.optJSONObject(i);
                    // A null entry is skipped for both lists at once, so they stay aligned.
                    if (groupObject == null) {
                        continue;
                    }
                    groupIds.add(groupObject.optString("id"));
                    groupNames.add(groupObject.optString("name"));
                }
                Spinner groupSpinner = new Spinner(controller.activity);
                groupSpinner.setAdapter(new ArrayAdapter(controller.activity, android.R.layout.simple_spinner_dropdown_item, groupNames));
                groupSpinner.setSelection(Math.max(0, groupIds.indexOf(controller.group)));
                CheckBox unreadCheck = new CheckBox(controller.activity);
                unreadCheck.setText("Только ожидающие ответа");
                // The checkbox stands for readFilter "unread"; FilterApplyListener maps an
                // unchecked box back to "all".
                unreadCheck.setChecked(controller.readFilter.equals("unread"));
                layout.addView(UiUtils.createText(controller.activity, "Раздел диалогов", 14, UiUtils.TEXT_HINT));
                layout.addView(queueSpinner);
                layout.addView(unreadCheck);
                layout.addView(UiUtils.createText(controller.activity, "Отдел", 14, UiUtils.TEXT_HINT));
                layout.addView(groupSpinner);
                androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(controller.activity);
                alertBuilder.setTitle("Фильтры");
                alertBuilder.setView(layout);
                alertBuilder.setPositiveButton("Применить", new FilterApplyListener(controller, queueValues, queueSpinner, unreadCheck, groupIds, groupSpinner));
                DialogClickListener dialogListener = new DialogClickListener(2, controller);
                alertBuilder.setNeutralButton("Сбросить", dialogListener);
                alertBuilder.setNegativeButton("Отмена", null);
                alertBuilder.show();
                return;
            }
            case 1: {
                // Keeps pageSize as it is; loadConversations still returns early while loading or
                // once hasMore is false.
                this.controller.loadConversations(false);
                return;
            }
            default: {
                // Example: 50 becomes 100, 480 becomes 500, and 500 stays at 500.
                controller.pageSize = Math.min(500, controller.pageSize + 50);
                controller.loadConversations(false);
                return;
            }
        }
    }
}
