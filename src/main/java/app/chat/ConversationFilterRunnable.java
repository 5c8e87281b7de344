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
                ConversationsController conversationsController = this.controller;
                LinearLayout layout = Ui.verticalLayout(conversationsController.activity);
                Ui.applyPadding(layout, 16);
                // queueValues is index-aligned with the spinner's label array, so a selected
                // position maps directly to the queue value. The two arrays must change together.
                String[] queueValues = new String[]{"active", "waiting", "warehouse", "closed", "spam"};
                Spinner spinner = new Spinner(conversationsController.activity);
                spinner.setAdapter(new ArrayAdapter(conversationsController.activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"Активные", "Ждём клиента", "Со склада", "Вопрос решён", "Спам"}));
                // An unknown queue gives indexOf -1, which Math.max turns into the first entry.
                spinner.setSelection(Math.max(0, Arrays.asList(queueValues).indexOf(conversationsController.queue)));
                // groupIds and groupNames are parallel lists: the name at a spinner position has
                // its id at the same index in groupIds. The fixed entries "all" and "general" come
                // first, followed by the groups from userData.
                ArrayList<String> groupIds = new ArrayList<String>();
                ArrayList<String> groupNames = new ArrayList<String>();
                groupIds.add("all");
                groupNames.add("Все отделы");
                groupIds.add("general");
                groupNames.add("Без отдела");
                JSONArray groups = Ui.optArray("groups", conversationsController.activity.userData);
                for (int i2 = 0; i2 < groups.length(); ++i2) {
                    JSONObject groupObject = groups.optJSONObject(i2);
                    // A null entry is skipped for both lists at once, so they stay aligned.
                    if (groupObject == null) {
                        continue;
                    }
                    groupIds.add(groupObject.optString("id"));
                    groupNames.add(groupObject.optString("name"));
                }
                Spinner spinner2 = new Spinner(conversationsController.activity);
                spinner2.setAdapter(new ArrayAdapter(conversationsController.activity, android.R.layout.simple_spinner_dropdown_item, groupNames));
                spinner2.setSelection(Math.max(0, groupIds.indexOf(conversationsController.group)));
                CheckBox checkBox = new CheckBox(conversationsController.activity);
                checkBox.setText("Только ожидающие ответа");
                // The checkbox stands for readFilter "unread"; FilterApplyListener maps an
                // unchecked box back to "all".
                checkBox.setChecked(conversationsController.readFilter.equals("unread"));
                layout.addView(Ui.createText(conversationsController.activity, "Раздел диалогов", 14, Ui.mutedColor));
                layout.addView(spinner);
                layout.addView(checkBox);
                layout.addView(Ui.createText(conversationsController.activity, "Отдел", 14, Ui.mutedColor));
                layout.addView(spinner2);
                androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(conversationsController.activity);
                alertBuilder.setTitle("Фильтры");
                alertBuilder.setView(layout);
                alertBuilder.setPositiveButton("Применить", new FilterApplyListener(conversationsController, queueValues, spinner, checkBox, groupIds, spinner2));
                DialogClickListener dialogListener = new DialogClickListener(2, conversationsController);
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
                ConversationsController conversationsController = this.controller;
                // Example: 50 becomes 100, 480 becomes 500, and 500 stays at 500.
                conversationsController.pageSize = Math.min(500, conversationsController.pageSize + 50);
                conversationsController.loadConversations(false);
                return;
            }
        }
    }
}
