/*
 * Holds the state of one internal chat room screen: its views, the messages seen so far, paging
 * and read-sync markers, and draft keys in the "native_drafts" preferences. loadMessages starts
 * the first fetch once. renderMessages merges each returned batch into messagesBySeq, rebuilds the
 * list and the handoff cards, and reports the newest seq. showRoomDialog builds the create or edit
 * form. Draft writes are tied to the user id captured at construction.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calvinor.app.MainActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

public final class ChatRoom {
    public final MainActivity activity;
    public final String roomId;
    public final String userId;
    public final SharedPreferences prefs;
    public JSONObject roomInfo = new JSONObject();
    public JSONObject roomSettings = new JSONObject();
    /**
     * Messages keyed by their seq and kept sorted, so firstKey is the oldest and lastKey the
     * newest. A message without a seq lands under key 0.
     */
    public final TreeMap messagesBySeq = new TreeMap();
    public String requestBody = "";
    /**
     * This fresh UUID serves only as the default when no id is stored under this room's draft key.
     */
    public String requestId = UUID.randomUUID().toString();
    public boolean active = true;
    public boolean loading = false;
    public boolean sending = false;
    /**
     * Whether older messages exist; the value is taken from the server only on the first batch.
     */
    public boolean hasMore = false;
    /**
     * True while a read report is in flight, so renderMessages does not start another.
     */
    public boolean syncPending = false;
    /**
     * oldestSeq is the smallest seq held. newestSeq is the highest seq already reported, and
     * RoomSyncConsumer raises it.
     */
    public long oldestSeq = 0;
    public long newestSeq = 0;
    public LinearLayout headerLayout;
    public TextView titleView;
    public LinearLayout messagesLayout;
    public ScrollView scrollView;
    public MaterialButton loadMoreButton;
    public LinearLayout handoffsLayout;
    public AppCompatEditText messageField;
    public MaterialButton sendButton;

    public ChatRoom(MainActivity activity, String roomId) {
        this.activity = activity;
        this.roomId = roomId;
        // The user id is fixed at construction; isDraftOwner later compares it with the current
        // account to detect a switched account.
        this.userId = new SessionStore(activity).memberId();
        this.prefs = activity.getSharedPreferences("native_drafts", Context.MODE_PRIVATE);
        this.requestId = prefs.getString(draftKey() + ":requestId", requestId);
        this.requestBody = prefs.getString(draftKey() + ":requestBody", "");
    }

    /**
     * Draft keys combine user and room, keeping drafts apart per pair; for example, user u1 and
     * room r7 give "u1:room:r7".
     */
    public final String draftKey() {
        return userId + ":room:" + roomId;
    }

    public final void showRoomDialog(JSONObject existingJson) {
        // There is one create-form slot per user. This key is passed on as the room key, and
        // SaveRoomClickListener stores its submitted body under the room key plus ":body".
        String dialogKey = userId + ":create-room";
        JSONObject existingInDraft = null;
        // Only a new room reads the draft. A missing or unparsable value leaves existingInDraft
        // null, and the form starts empty.
        if (existingJson == null) {
            try {
                String body = prefs.getString(dialogKey + ":body", "");
                existingInDraft = new JSONObject(body);
            } catch (JSONException ignored) {}
        }
        // existing fills the form, but the title and the dialog listener use existingJson, so a
        // restored draft still creates a new room.
        JSONObject existing = existingJson != null ? existingJson : existingInDraft;
        LinearLayout root = UiUtils.createVerticalLayout(activity);
        UiUtils.setPaddingDp(root, 16);
        AppCompatEditText nameField = UiUtils.createInput(activity, "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0433\u0440\u0443\u043f\u043f\u044b", false);
        if (existing != null) {
            nameField.setText(existing.optString("name"));
        }
        root.addView(nameField);
        ArrayList checkBoxes = new ArrayList();
        ArrayList checkBoxIds = new ArrayList();
        JSONArray members = UiUtils.optArray("members", roomInfo);
        JSONArray memberIds;
        if (existing == null) {
            memberIds = new JSONArray();
        } else {
            memberIds = UiUtils.optArray("memberIds", existing);
        }
        HashSet selectedIds = new HashSet();
        for (int i = 0; i < memberIds.length(); i++) {
            selectedIds.add(memberIds.optString(i));
        }
        // A new room preselects the current user; an edit shows only the saved members as checked.
        if (existing == null) {
            selectedIds.add(userId);
        }
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout membersContainer = UiUtils.createVerticalLayout(activity);
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member != null) {
                CheckBox cb = new CheckBox(activity);
                cb.setText(member.optString("name"));
                cb.setChecked(selectedIds.contains(member.optString("id")));
                checkBoxes.add(cb);
                checkBoxIds.add(member.optString("id"));
                membersContainer.addView(cb);
            }
        }
        scrollView.addView(membersContainer);
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dp(activity, 200)));
        CheckBox notifyCheckBox = new CheckBox(activity);
        notifyCheckBox.setText("\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u044f\u0442\u044c \u043e \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0435 \u0434\u0438\u0430\u043b\u043e\u0433\u043e\u0432");
        // New rooms default to notifying about handoffs.
        notifyCheckBox.setChecked(existing == null || existing.optBoolean("notifyHandoffs"));
        root.addView(notifyCheckBox);
        String[] scopeLabels = new String[]{"\u0412\u0441\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u0434\u0438\u0430\u043b\u043e\u0433\u0438",
                "\u0422\u043e\u043b\u044c\u043a\u043e \u0437\u0430\u043a\u0440\u0435\u043f\u043b\u0451\u043d\u043d\u044b\u0435 \u0437\u0430 \u043e\u0442\u0434\u0435\u043b\u043e\u043c",
                "\u041d\u0435\u0437\u0430\u043a\u0440\u0435\u043f\u043b\u0451\u043d\u043d\u044b\u0435 \u0434\u0438\u0430\u043b\u043e\u0433\u0438",
                "\u041d\u0435\u0437\u0430\u043a\u0440\u0435\u043f\u043b\u0451\u043d\u043d\u044b\u0435 \u0438 \u0434\u0438\u0430\u043b\u043e\u0433\u0438 \u043e\u0442\u0434\u0435\u043b\u0430",
                "\u041d\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u044f\u0442\u044c \u043e \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f\u0445"};
        String[] scopeValues = new String[]{"all", "department", "unassigned", "unassigned_and_department", "off"};
        Spinner scopeSpinner = new Spinner(activity);
        scopeSpinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, scopeLabels));
        // Index 1 is "department", the default for new rooms and for saved rooms that lack the
        // field.
        int selectedIndex = 1;
        if (existing != null) {
            selectedIndex = Arrays.asList(scopeValues).indexOf(existing.optString("notificationScope", "department"));
        }
        // A scope this version does not know cannot be edited here
        if (selectedIndex < 0) {
            activity.showToast("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u044d\u0442\u0438\u0445 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439.");
            return;
        }
        scopeSpinner.setSelection(selectedIndex);
        root.addView(scopeSpinner);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = existingJson == null ? "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0433\u0440\u0443\u043f\u043f\u0443" : "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0433\u0440\u0443\u043f\u043f\u044b";
        builder.setTitle(title);
        builder.setView(root);
        // No click listener is attached here. The show listener receives the form views and the
        // same arguments that SaveRoomClickListener takes.
        builder.setPositiveButton("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", null);
        builder.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new FilterDialogShowListener(this, dialog, checkBoxes, checkBoxIds, nameField, scopeValues, scopeSpinner, notifyCheckBox, existingJson, dialogKey));
        dialog.show();
    }

    public final boolean hasRoomId() {
        // An empty id marks a room not yet known, which loadMessages handles through a different
        // request.
        return !roomId.isEmpty();
    }

    /**
     * Merges one server batch into messagesBySeq and redraws the list only if something changed.
     * It rebuilds the handoff cards every time, then may report the newest seq.
     */
    public final void renderMessages(JSONObject json, boolean initial) {
        final boolean atBottom;
        final int oldScrollY;
        final int oldContentHeight;
        if (scrollView.getChildCount() == 0) {
            atBottom = true;
        } else {
            // The 80 dp margin counts a view near the end as at the bottom. For example, scrollY
            // 1000 with height 800 qualifies whenever the content is no taller than 1800 pixels
            // plus that margin.
            atBottom = scrollView.getScrollY() + scrollView.getHeight() >= messagesLayout.getHeight() - UiUtils.dp(activity, 80);
        }
        // The old height and scroll offset are captured before the list is rebuilt, so
        // ScrollRunnable can work from the previous layout.
        oldContentHeight = messagesLayout.getHeight();
        oldScrollY = scrollView.getScrollY();
        JSONArray messages = UiUtils.optArray("messages", json);
        boolean changed = false;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) {
                // put returns the replaced entry. A repeated seq counts as a change only when its
                // JSON text differs, so a re-sent identical page redraws nothing.
                JSONObject previousMessage = (JSONObject) messagesBySeq.put(message.optLong("seq"), message);
                if (previousMessage == null || !previousMessage.toString().equals(message.toString())) {
                    changed = true;
                }
            }
        }
        // Only the first batch, or one arriving while no oldest seq is known, sets hasMore; later
        // batches keep the value.
        if (initial || oldestSeq == 0) {
            hasMore = json.optBoolean("hasMore");
        }
        if (!messagesBySeq.isEmpty()) {
            oldestSeq = (Long) messagesBySeq.firstKey();
        }
        // The list is rebuilt from scratch, with the load-more button first, so messages always
        // appear in seq order whatever order they arrived in.
        if (changed || messagesLayout.getChildCount() == 0 || initial) {
            messagesLayout.removeAllViews();
            this.loadMoreButton = UiUtils.createAccentButton(activity, "\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f", new ChatTask(this, 0));
            loadMoreButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
            messagesLayout.addView(loadMoreButton);
            for (JSONObject message : (Collection<JSONObject>) messagesBySeq.values()) {
                LinearLayout bubble = UiUtils.createVerticalLayout(activity);
                UiUtils.setPaddingDp(bubble, 12);
                String senderId = message.optString("senderId");
                JSONObject currentUser = activity.userData.optJSONObject("user");
                String currentUserId = UiUtils.optText("id", currentUser);
                // Messages sent by the signed-in user get the highlight color; others get -1,
                // which is opaque white as an ARGB int.
                int bg = senderId.equals(currentUserId) ? UiUtils.CHIP_BG : -1;
                int radius = UiUtils.dp(activity, 16);
                int stroke = UiUtils.BORDER;
                int strokeWidth = 1;
                bubble.setBackground(UiUtils.roundedBox(bg, radius, stroke, strokeWidth));
                bubble.addView(UiUtils.createText(activity, message.optString("senderName"), 13, UiUtils.ACCENT));
                TextView bodyText = UiUtils.createText(activity, message.optString("body"), 16, UiUtils.TEXT_DARK);
                bodyText.setTextIsSelectable(true);
                bubble.addView(bodyText);
                bubble.addView(UiUtils.createText(activity, UiUtils.formatDate(message.optLong("createdAt")), 12, UiUtils.TEXT_HINT));
                messagesLayout.addView(bubble);
                UiUtils.addSpacer(messagesLayout, 10);
            }
            // Posted so it runs after the new children are laid out, with the saved offset, the
            // saved height and atBottom.
            messagesLayout.post(new ScrollRunnable(this, initial, oldScrollY, oldContentHeight, atBottom));
        }
        JSONArray pendingHandoffs = UiUtils.optArray("pendingHandoffs", json);
        // Handoff cards are rebuilt on every call, so a handoff missing from a batch disappears.
        handoffsLayout.removeAllViews();
        for (int i = 0; i < pendingHandoffs.length(); i++) {
            JSONObject handoff = pendingHandoffs.optJSONObject(i);
            if (handoff != null) {
                LinearLayout card = UiUtils.createVerticalLayout(activity);
                UiUtils.setPaddingDp(card, 12);
                card.setBackgroundColor(UiUtils.CHIP_BG);
                String customerName = handoff.optString("customerName");
                int titleColor = UiUtils.TEXT_DARK;
                card.addView(UiUtils.createText(activity, "\u041f\u0435\u0440\u0435\u0434\u0430\u0447\u0430 \u00b7 " + customerName, 16, titleColor));
                String fromRoomName = UiUtils.optText("fromRoomName", handoff);
                StringBuilder subtitle = new StringBuilder();
                // Without a source room name, the sender's name is shown instead.
                if (fromRoomName.isEmpty()) {
                    fromRoomName = handoff.optString("fromName");
                }
                card.addView(UiUtils.createText(activity, subtitle.append(fromRoomName).append(" \u00b7 ").append(UiUtils.formatDate(handoff.optLong("requestedAt"))).toString(), 12, UiUtils.TEXT_HINT));
                String note = UiUtils.optText("note", handoff);
                if (!note.isEmpty()) {
                    card.addView(UiUtils.createText(activity, handoff.optString("note"), 14, titleColor));
                }
                ViewGroup actions = UiUtils.createRow(activity);
                // Each button gets its own PendingHandoffAction for this handoff: mode 0 accepts,
                // and mode 1 asks before declining.
                actions.addView(UiUtils.createButton(activity, "\u041f\u0440\u0438\u043d\u044f\u0442\u044c", new PendingHandoffAction(this, handoff, 0)));
                actions.addView(UiUtils.createAccentButton(activity, "\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c", new PendingHandoffAction(this, handoff, 1)));
                card.addView(actions);
                handoffsLayout.addView(card);
            }
        }
        // Report the newest seen message once per batch, only while the window is focused
        if (syncPending || messagesBySeq.isEmpty() || (Long) messagesBySeq.lastKey() <= newestSeq || !activity.hasWindowFocus()) {
            return;
        }
        long lastSeq = (Long) messagesBySeq.lastKey();
        // Set before the request so that renders during it skip the report. For example, newestSeq
        // 40 and last key 45 send 45; RoomSyncConsumer then raises newestSeq to 45, and later
        // renders skip until a higher seq arrives.
        syncPending = true;
        activity.runAsyncWithErrorHandler(new RoomCallable(this, lastSeq, 1), new RoomSyncConsumer(this, lastSeq), new ResultConsumer(this, 3));
    }

    public final void saveDraft() {
        // Drafts are written only while the room is active, its field exists and the captured user
        // is still signed in.
        if (!active) return;
        if (messageField == null || !isDraftOwner()) return;
        prefs.edit().putString(draftKey(), messageField.getText().toString()).apply();
    }

    /** Teardown: the draft is saved while the room is still active. */
    public final void stopUpdates() {
        saveDraft();
    }

    public final void loadMessages() {
        // loading is set before the request starts, so repeated calls send nothing more.
        if (!active || loading) return;
        loading = true;
        // A room without an id takes the InternalChatCallable path instead of the messages
        // endpoint.
        if (!hasRoomId()) {
            activity.runAsyncWithErrorHandler(new InternalChatCallable(this, 0), new ResultConsumer(this, 2), new ResultConsumer(this, 6));
            return;
        }
        String path = "/api/internal-chat/rooms/" + roomId + "/messages";
        activity.runAsyncWithErrorHandler(new BackgroundCallable(2, this, path), new ResultConsumer(this, 7), new ResultConsumer(this, 8));
    }

    public final boolean isDraftOwner() {
        // Rereads the account on each call, so after an account switch the old user's room no
        // longer writes drafts; an empty captured id never counts as the owner.
        return !userId.isEmpty() && userId.equals(new SessionStore(activity).memberId());
    }
}
