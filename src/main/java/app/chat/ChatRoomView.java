/*
 * Builds and drives the screen for one internal chat room. Messages are held in a map ordered by
 * seq, and the message views and pending handoff cards are rebuilt from server responses.
 * loadMessages starts a fetch and blocks overlapping fetches through loadInProgress.
 * renderMessages merges each response, tracks the oldest seq for paging and, while the window has
 * focus, asks the server to mark the newest seq as read. Drafts live in the private
 * "native_drafts" preferences under keys built from member and room id, and isCurrentMember stops
 * writes after the logged-in member changes.
 */
package app.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class ChatRoomView {
    public final MainActivity activity;
    public final String roomId;
    public final String memberId;
    public final SharedPreferences prefs;
    public JSONObject roomInfo = new JSONObject();
    public JSONObject profile = new JSONObject();
    /**
     * Keyed by seq, so iteration runs oldest to newest. A message received twice replaces its
     * earlier copy instead of adding another, and a message with no seq is stored under key 0.
     */
    public final TreeMap<Long, JSONObject> messagesBySeq = new TreeMap<>();
    public LinearLayout topLayout;
    public LinearLayout messageList;
    public LinearLayout handoffList;
    public ScrollView scrollView;
    public l.v_2 draftInput;
    public MaterialButton primaryButton;
    public MaterialButton loadOlderButton;
    public TextView statusText;
    public boolean draftEnabled = true;
    /**
     * Set by loadMessages before a request starts, and no further load runs until it is cleared.
     */
    public boolean loadInProgress = false;
    public boolean paused = false;
    public boolean hasMoreMessages = false;
    /**
     * While true, renderMessages does not start a second read request.
     */
    public boolean fetchingNewer = false;
    /**
     * A random id is only the fallback, because the constructor replaces it with any value stored
     * under draftKey() plus ":requestId".
     */
    public String requestId = UUID.randomUUID().toString();
    public String requestBody = "";
    /**
     * Lowest seq in messagesBySeq. It stays 0 until a render holds messages, and that 0 lets the
     * first response set hasMoreMessages.
     */
    public long oldestSeq = 0;
    /**
     * If the newest seq in messagesBySeq is greater than this value, renderMessages starts a read
     * request.
     */
    public long lastSeenSeq = 0;

    public ChatRoomView(MainActivity activity, String roomId) {
        this.activity = activity;
        this.roomId = roomId;
        // Fixed at construction. Draft keys and isCurrentMember compare against this value, so a
        // later login change is noticed instead of followed.
        this.memberId = new SessionStore(activity).memberId();
        this.prefs = activity.getSharedPreferences("native_drafts", Activity.MODE_PRIVATE);
        this.requestId = prefs.getString(draftKey() + ":requestId", requestId);
        this.requestBody = prefs.getString(draftKey() + ":requestBody", "");
    }

    public final String draftKey() {
        // For member "m1" and room "r9" the key is "m1:room:r9". The draft text is stored under
        // this key, and the request fields under it with a suffix.
        return memberId + ":room:" + roomId;
    }

    /**
     * With info null this is a create dialog, filled from the saved create-room body. Otherwise it
     * edits info. Saving is wired in RoomSettingsShowListener when the dialog shows, so the Save
     * button gets a null listener here.
     */
    public final void showRoomSettings(JSONObject info) {
        String createKey = memberId + ":create-room";
        JSONObject createBody = null;
        if (info == null) {
            // A missing body (the empty default) or invalid JSON throws JSONException, which is
            // ignored, leaving createBody null.
            try { createBody = new JSONObject(prefs.getString(createKey + ":body", "")); }
            catch (JSONException ignored) {}
        }
        JSONObject settings = info != null ? info : createBody;
        LinearLayout layout = UiUtils.createVerticalLayout(activity);
        UiUtils.setPaddingDp(layout, 16);
        l.v_2 nameInput = UiUtils.createInput(activity, "Название группы", false);
        if (settings != null) nameInput.setText(settings.optString("name"));
        layout.addView(nameInput);
        List<CheckBox> memberChecks = new ArrayList<>();
        List<String> memberIds = new ArrayList<>();
        JSONArray roomMembers = UiUtils.optArray("members", roomInfo);
        // The listed members always come from roomInfo, and only the checked state comes from the
        // memberIds in settings.
        JSONArray selectedRaw = settings == null ? new JSONArray() : UiUtils.optArray("memberIds", settings);
        Set<String> selectedMembers = new HashSet<>();
        for (int i = 0; i < selectedRaw.length(); i++) selectedMembers.add(selectedRaw.optString(i));
        // With no settings at all, only the current member starts checked.
        if (settings == null) selectedMembers.add(this.memberId);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout memberBox = UiUtils.createVerticalLayout(activity);
        for (int i = 0; i < roomMembers.length(); i++) {
            JSONObject member = roomMembers.optJSONObject(i);
            if (member == null) continue;
            CheckBox check = new CheckBox(activity);
            check.setText(member.optString("name"));
            check.setChecked(selectedMembers.contains(member.optString("id")));
            memberChecks.add(check); memberIds.add(member.optString("id")); memberBox.addView(check);
        }
        scroll.addView(memberBox);
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, UiUtils.dp(activity, 200)));
        CheckBox handoff = new CheckBox(activity);
        handoff.setText("Уведомлять о передаче диалогов");
        // Handoff notifications default to on when there are no settings.
        handoff.setChecked(settings == null || settings.optBoolean("notifyHandoffs"));
        layout.addView(handoff);
        String[] labels = {"Все доступные диалоги", "Только закреплённые за отделом",
            "Незакреплённые диалоги", "Незакреплённые и диалоги отдела", "Не уведомлять о сообщениях"};
        String[] values = {"all", "department", "unassigned", "unassigned_and_department", "off"};
        Spinner scope = new Spinner(activity);
        scope.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        // With no settings, index 1 ("department") is chosen. With settings, a missing scope falls
        // back to "department", and a value not in the list gives -1.
        int selected = settings == null ? 1 : Arrays.asList(values).indexOf(settings.optString("notificationScope", "department"));
        // An unknown scope stops here with a toast, and no dialog is built.
        if (selected < 0) {
            activity.showToast("Обновите приложение для изменения этих настроек уведомлений.");
            return;
        }
        scope.setSelection(selected);
        layout.addView(scope);
        H.j_2 builder = new H.j_2(activity);
        g.b_2 params = (g.b_2) builder.h;
        params.d = info == null ? "Создать группу" : "Настройки группы";
        params.p = layout;
        builder.d("Сохранить", null);
        builder.c();
        g.f_2 dialog = builder.a();
        dialog.setOnShowListener(new RoomSettingsShowListener(this, dialog, memberChecks, memberIds, nameInput, values,
            scope, handoff, info, createKey));
        dialog.show();
    }

    public final boolean hasRoom() {
        return !roomId.isEmpty();
    }

    /**
     * Merges the messages in data into messagesBySeq. The list is rebuilt only when something
     * changed, the list is empty or replace is set, but the handoff cards are rebuilt on every
     * call.
     */
    public final void renderMessages(JSONObject data, boolean replace) {
        // Keep following the newest message only if the list was already scrolled near its end.
        boolean scrollToLatest = scrollView.getChildCount() == 0
            || scrollView.getScrollY() + scrollView.getHeight() >= messageList.getHeight() - UiUtils.dp(activity, 80);
        // These values are read before any views change, and then handed to ScrollRestorer so it
        // can keep or restore the position.
        int previousHeight = messageList.getHeight();
        int previousScroll = scrollView.getScrollY();
        JSONArray newMessages = UiUtils.optArray("messages", data);
        boolean changed = false;
        for (int i = 0; i < newMessages.length(); i++) {
            JSONObject message = newMessages.optJSONObject(i);
            if (message == null) continue;
            JSONObject previous = messagesBySeq.put(message.optLong("seq"), message);
            // Changes are found by comparing JSON text, so an identical resent message does not
            // force a rebuild.
            if (previous == null || !previous.toString().equals(message.toString())) changed = true;
        }
        // hasMore is read only on a replacing load or on the first load, and later incremental
        // responses leave it unchanged.
        if (replace || oldestSeq == 0) hasMoreMessages = data.optBoolean("hasMore");
        // For example, after messages with seq 5, 7 and 3, firstKey sets oldestSeq to 3.
        if (!messagesBySeq.isEmpty()) oldestSeq = messagesBySeq.firstKey();
        boolean currentUser = false;
        if (changed || messageList.getChildCount() == 0 || replace) {
            messageList.removeAllViews();
            loadOlderButton = UiUtils.createAccentButton(activity, "Предыдущие сообщения", new RoomClickListener(this, 0));
            loadOlderButton.setVisibility(hasMoreMessages ? View.VISIBLE : View.GONE);
            messageList.addView(loadOlderButton);
            for (JSONObject message : messagesBySeq.values()) {
                LinearLayout bubble = UiUtils.createVerticalLayout(activity);
                UiUtils.setPaddingDp(bubble, 12);
                // A bubble counts as the current user's when its senderId equals the id in the
                // "user" object of activity.userData.
                currentUser = message.optString("senderId").equals(UiUtils.optText("id", activity.userData.optJSONObject("user")));
                bubble.setBackground(UiUtils.roundedBox(currentUser ? UiUtils.CHIP_BG : Color.WHITE, UiUtils.dp(activity, 16), UiUtils.BORDER, 1));
                bubble.addView(UiUtils.createText(activity, message.optString("senderName"), 13, UiUtils.ACCENT));
                TextView text = UiUtils.createText(activity, message.optString("body"), 16, UiUtils.TEXT_DARK);
                text.setTextIsSelectable(true);
                bubble.addView(text);
                bubble.addView(UiUtils.createText(activity, UiUtils.formatDate(message.optLong("createdAt")), 12, UiUtils.TEXT_HINT));
                messageList.addView(bubble);
                UiUtils.addSpacer(messageList, 10);
            }
            // post delays the scroll restore to a later pass of the UI thread queue, after the new
            // children have been added.
            messageList.post(new ScrollRestorer(this, replace, previousScroll, previousHeight, scrollToLatest));
        }
        JSONArray pendingHandoffs = UiUtils.optArray("pendingHandoffs", data);
        handoffList.removeAllViews();
        for (int i = 0; i < pendingHandoffs.length(); i++) {
            JSONObject handoff = pendingHandoffs.optJSONObject(i);
            if (handoff == null) continue;
            LinearLayout card = UiUtils.createVerticalLayout(activity);
            UiUtils.setPaddingDp(card, 12);
            card.setBackgroundColor(UiUtils.CHIP_BG);
            card.addView(UiUtils.createText(activity, "Передача · " + handoff.optString("customerName"), 16, UiUtils.TEXT_DARK));
            String from = UiUtils.optText("fromRoomName", handoff);
            // The source line uses fromRoomName and falls back to fromName when that is empty.
            card.addView(UiUtils.createText(activity, (from.isEmpty() ? handoff.optString("fromName") : from)
                + " · " + UiUtils.formatDate(handoff.optLong("requestedAt")), 12, UiUtils.TEXT_HINT));
            if (!UiUtils.optText("note", handoff).isEmpty())
                card.addView(UiUtils.createText(activity, handoff.optString("note"), 14, UiUtils.TEXT_DARK));
            LinearLayout decisions = UiUtils.createRow(activity);
            decisions.addView(UiUtils.createButton(activity, "Принять", new HandoffClickListener(this, handoff, 0)));
            decisions.addView(UiUtils.createAccentButton(activity, "Отклонить", new HandoffClickListener(this, handoff, 1)));
            card.addView(decisions);
            handoffList.addView(card);
        }
        // A read request starts only when none is running, messages exist, the newest seq is past
        // lastSeenSeq and the activity window has focus.
        if (!fetchingNewer && !messagesBySeq.isEmpty() && messagesBySeq.lastKey() > lastSeenSeq
            && activity.hasWindowFocus()) {
            // The target is read once and passed to both the task and its callback, so both refer
            // to the same seq.
            long targetSeq = messagesBySeq.lastKey();
            fetchingNewer = true;
            activity.runAsyncWithHandlers(new ActivityApiReadTask(this, targetSeq, 1), new ReadSeqCallback(this, targetSeq),
                new RoomCallback(this, 3));
        }
    }

    public final void saveDraft() {
        // Drafts are written only while enabled, after the input exists, and while the logged-in
        // member still matches memberId.
        if (!draftEnabled || draftInput == null || !isCurrentMember()) return;
        prefs.edit().putString(draftKey(), draftInput.getText().toString()).apply();
    }

    public final void loadMessages() {
        // Returns at once when disabled or when a load is running. The flag is set before the
        // branch, so both request paths hold it.
        if (!draftEnabled || loadInProgress) return;
        loadInProgress = true;
        // With no room id, the room list is requested instead of messages.
        if (!hasRoom()) {
            activity.runAsyncWithHandlers(new ActivityListTask(this, 0), new RoomCallback(this, 2), new RoomCallback(this, 6));
            return;
        }
        // For example, room "r9" gives /api/internal-chat/rooms/r9/messages.
        String url = "/api/internal-chat/rooms/" + roomId + "/messages";
        activity.runAsyncWithHandlers(new ReopenTask(2, this, url), new RoomCallback(this, 7), new RoomCallback(this, 8));
    }

    public final boolean isCurrentMember() {
        // An empty memberId never counts as the current member.
        return !memberId.isEmpty() && memberId.equals(new SessionStore(activity).memberId());
    }

}
