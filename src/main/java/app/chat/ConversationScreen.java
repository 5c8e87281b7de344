/*
 * Builds and drives one support-conversation screen on Android. It keeps the conversation's
 * messages as JSON objects in a map keyed by id and rebuilds the whole message list view from that
 * map. It also keeps the composer's draft text, quote and uploaded files in SharedPreferences,
 * under a prefix unique to the signed-in user and the conversation. Loads run through startPolling
 * and loadMessages on the activity's async helpers, and each callback compares its captured
 * requestCounter value with the current one, so a reload() makes callbacks still in flight drop
 * their results. Server-changing actions pass through runAsync, runConversationAction or
 * showEditDialog, set busy or keep idempotency UUIDs in prefs, and finish by calling reload(); the
 * destroyed flag stops callbacks, toasts and image loading once set, and the one-line methods near
 * the end forward to the main members.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * All state lives in public mutable fields. No method here assigns rootView, scrollView, the
 * panels, the text views or the buttons, and several methods return early while the field they
 * need is still null.
 */
public final class ConversationScreen {
public final ru.calvinor.app.MainActivity activity;
public final String conversationId;
public final android.content.SharedPreferences prefs;
public final ImageLoader renderer;
/**
 * Message JSON keyed by its id. Display order does not come from this map's insertion order,
 * because renderMessages copies the values and sorts them. Replacing an existing key keeps that
 * key's original position.
 */
public final java.util.LinkedHashMap<String, org.json.JSONObject> messagesById = new java.util.LinkedHashMap<>();
/**
 * Files already uploaded for the draft, each the object returned by uploadAttachment. saveState
 * persists this list, and updateInputState disables the attach button once it holds 10 entries.
 */
public final java.util.ArrayList<org.json.JSONObject> attachments = new java.util.ArrayList<>();
public org.json.JSONObject conversation = new org.json.JSONObject();
/**
 * The message being replied to, or null. saveState persists it as its JSON string, or as an empty
 * string when it is null.
 */
public org.json.JSONObject quote;
/**
 * Read by renderHandoff: the "lastHandoff" key drives the handoff card and the "handoff" key holds
 * the pending handoff offered for accept, reject or cancel.
 */
public org.json.JSONObject handoffState = new org.json.JSONObject();
/**
 * Its "rooms" array decides whether the current user may accept or reject a pending handoff: the
 * handoff's roomId must match one of these room ids.
 */
public org.json.JSONObject roomsState = new org.json.JSONObject();
public LinearLayout rootView;
public ScrollView scrollView;
public LinearLayout messageList;
public LinearLayout actionsPanel;
public LinearLayout composerPanel;
public LinearLayout quoteContainer;
public LinearLayout attachmentList;
public AppCompatEditText composerField;
public MaterialButton noteButton;
public MaterialButton attachButton;
public MaterialButton sendButton;
public TextView feedbackView;
public TextView noteHint;
public TextView titleView;
public TextView statusView;
public AlertDialog customerDialog;
public AlertDialog actionDialog;
/**
 * Prefix for every prefs key this screen writes: the note flag, both draft texts, files, quote,
 * upload and attempt UUIDs, and the hidden-handoff flags.
 */
public final String draftKey;
/**
 * Snapshot of the sorted messages plus hasOlder and loadingOlder taken at the last rebuild. A call
 * with the same snapshot and neither scroll flag set returns without touching the views.
 */
public String renderedKey = "";
/**
 * Same role for renderHandoff: the concatenated status, close reason, handoff data, rooms, hidden
 * flag and busy flag as of the last rebuild of the actions panel.
 */
public String lastState = "";
public String draftQuote = "";
public boolean noteMode;
public boolean sending;
public boolean uploading;
/**
 * Stays true until the first message load ends, whether it succeeds or fails. While true,
 * canReply, runConversationAction and showCustomerCard refuse to act, and loadMessages requests
 * the newest page instead of an older one.
 */
public boolean historyLoading = true;
public boolean hasOlder;
public boolean loading;
public boolean loadingOlder;
public boolean busy;
public boolean destroyed;
/**
 * Starts at Long.MAX_VALUE so the first Math.min in mergeMessages takes the first page's lowest
 * seq. loadMessages then sends it as beforeSeq when it asks for the next older page.
 */
public long minSeq = Long.MAX_VALUE;
/**
 * Highest seq seen after the first page loads. startPolling hands it to the loader and to the load
 * consumer.
 */
public long lastSeq;
/**
 * Time in milliseconds of the last load that asked for internal notes. Zero forces the next load
 * to include them, which is why every successful action resets it before calling reload().
 */
public long lastRefreshAt;
/**
 * Generation counter. Each load captures it, and any increment (reload, the chained page loads,
 * startPolling) turns earlier callbacks into no-ops.
 */
public int requestCounter;
/**
 * True only during the programmatic setText in toggleNote.
 */
public boolean settingText;

/**
 * Reads the saved note-mode flag for this draft prefix before any view exists, and gives the image
 * loader a liveness check that turns false once destroyed is set.
 */
public ConversationScreen(ru.calvinor.app.MainActivity activity, String conversationId) {
    this.activity = activity;
    this.conversationId = conversationId;
    // Drafts go to one private preferences file shared by all conversations; the keys are kept
    // apart by draftKey.
    prefs = activity.getSharedPreferences("conversation-drafts", Context.MODE_PRIVATE);
    org.json.JSONObject user = activity.userData == null
        ? null
        : activity.userData.optJSONObject("user");
    // Drafts are stored per signed-in user and conversation.
    draftKey = (user == null ? "" : user.optString("id")) + ":" + conversationId + ":";
    // With user id u7 and conversation c1, the prefix is "u7:c1:" and this flag is read from
    // "u7:c1:note". Without a signed-in user, the prefix starts with ":".
    noteMode = prefs.getBoolean(draftKey + "note", false);
    renderer = new ImageLoader(activity, () -> !destroyed);
}


/**
 * Returns the fallback for a null object, a missing key, an explicit JSON null or an empty string.
 * Non-string values come back in optString's text form. Example: {"body":""} with fallback "x"
 * gives "x", and {"body":5} gives "5".
 */
public static String optStringOr(org.json.JSONObject object, String name, String fallback) {
        if (object == null || object.isNull(name)) {
            return fallback;
        }
        String value = object.optString(name, fallback);
        return value.isEmpty() ? fallback : value;
    }


/**
 * Hashes the UTF-8 bytes and writes two lowercase hex digits per byte, always 64 characters. The &
 * 0xff keeps a negative byte such as -1 from sign-extending, so it prints as "ff". A missing
 * algorithm is rethrown unchecked. The result makes fixed-length prefs keys from URIs and
 * payloads.
 */
public static String sha256Hex(String value) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) {
                builder.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }


/**
 * Falls back to a fixed no-connection text when the error's message is null or only whitespace.
 */
public static String errorMessage(Throwable error) {
        return error.getMessage() == null || error.getMessage().trim().isEmpty()
            ? "Нет соединения с сервером"
            : error.getMessage();
    }


/**
 * True only for an ApiException whose code is 401 or 403; every other error type or code gives
 * false.
 */
public static boolean isAuthError(Throwable error) {
        return error instanceof ApiException && (((ApiException) error).code == 401
            || ((ApiException) error).code == 403);
    }


/**
 * Takes alternating keys and values: jsonOf("messageId", "m1", "body", "hi") gives
 * {"messageId":"m1","body":"hi"}. A trailing odd argument is ignored because the loop needs i + 1
 * < length. A repeated key keeps the later value, and keys pass through String.valueOf.
 */
public static org.json.JSONObject jsonOf(Object... values) {
        org.json.JSONObject result = new org.json.JSONObject();
        for (int i = 0; i + 1 < values.length; i += 2) {
            putQuietly(result, String.valueOf(values[i]), values[i + 1]);
        }
        return result;
    }


/**
 * JSONObject.put throws a checked JSONException, for example for a NaN double, and that exception
 * is rethrown unchecked here. In org.json, a null value removes the key rather than storing null.
 */
public static void putQuietly(org.json.JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }



/**
 * With realtime false (a loaded page), each item is inserted or replaces its stored copy, and
 * minSeq is lowered. With realtime true, only ids already in the map are updated, so new messages
 * enter the map only through page loads. An item replaces the stored one when its version is
 * greater or equal, and a missing version counts as 1. Example: stored version 3 and incoming 2
 * keeps the stored copy; an incoming 3 replaces it.
 */
public final void mergeMessages(org.json.JSONArray items, boolean realtime) {
        if (items == null) {
            return;
        }
        for (int index = 0; index < items.length(); index++) {
            org.json.JSONObject item = items.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String id = item.optString("id");
            if (!realtime || messagesById.containsKey(id)) {
                org.json.JSONObject current = messagesById.get(id);
                if (current == null || item.optLong("version", 1) >= current.optLong("version", 1)) {
                    messagesById.put(id, item);
                }
                if (!realtime) {
                    // Only page loads move the paging cursor. An item without seq leaves minSeq
                    // unchanged because its default is Long.MAX_VALUE.
                    minSeq = Math.min(minSeq, item.optLong("seq", Long.MAX_VALUE));
                }
            }
        }
    }



/**
 * Rebuilds every row from messagesById, then restores the scroll position after layout. Either
 * flag bypasses the unchanged-snapshot shortcut. forceBottom always ends at the bottom;
 * preserveBottom only forces the rebuild.
 */
public final void renderMessages(boolean preserveBottom, boolean forceBottom) {
        java.util.ArrayList<org.json.JSONObject> messages = new java.util.ArrayList<>(messagesById.values());
        // Ascending seq, then createdAt, then id text. A message without seq reads as 0 and sorts
        // before all numbered ones.
        java.util.Collections.sort(messages, (left, right) -> {
            int seqComparison = Long.compare(left.optLong("seq"), right.optLong("seq"));
            if (seqComparison != 0) {
                return seqComparison;
            }
            int createdComparison = Long.compare(left.optLong("createdAt"), right.optLong("createdAt"));
            return createdComparison != 0
                ? createdComparison
                : left.optString("id").compareTo(right.optString("id"));
        });
        // The snapshot holds every message's full JSON, so any field change, such as a delivery
        // status or version, triggers a rebuild.
        String key = messages.toString() + hasOlder + loadingOlder;
        if (!forceBottom && !preserveBottom && key.equals(renderedKey)) {
            return;
        }
        renderedKey = key;
        // Measured before the old views are removed. Example: list height 3000, viewport 800 and
        // scrollY 2150 give 50 px, which is below 96 dp, so the rebuilt list is pinned to the
        // bottom.
        int distanceFromBottom = messageList.getHeight()
            - scrollView.getHeight()
            - scrollView.getScrollY();
        boolean shouldStayAtBottom = distanceFromBottom < UiUtils.dp(activity, 96);
        // Remember the first visible message so the scroll position survives the rebuild.
        View topVisibleChild = null;
        int anchorOffset = 0;
        // Finds the first row whose bottom lies below the scroll top and whose tag is a String.
        // Only message rows are direct children with a String tag, so date labels, the placeholder
        // and the older-messages button are skipped. The offset is negative when the row starts
        // above the viewport: top 1200 with scrollY 1250 gives -50.
        for (int index = 0; index < messageList.getChildCount(); index++) {
            View child = messageList.getChildAt(index);
            if (child.getBottom() > scrollView.getScrollY() && child.getTag() instanceof String) {
                topVisibleChild = child;
                anchorOffset = child.getTop() - scrollView.getScrollY();
                break;
            }
        }
        String anchorId = topVisibleChild == null ? null : (String) topVisibleChild.getTag();
        int savedScrollY = scrollView.getScrollY();
        // Drops the image slots tied to the old views before those views are discarded; the rows
        // built below queue new slots in renderer.pending.
        renderer.clearAll();
        messageList.removeAllViews();
        // Shown only while older pages exist, and disabled with a loading label while loadingOlder
        // is set. Its action object is built from this screen and 0.
        if (hasOlder) {
            MaterialButton more = createButton(
                loadingOlder ? "Загрузка…" : "Показать предыдущие сообщения",
                new TicketActions(this, 0)
            );
            more.setEnabled(!loadingOlder);
            messageList.addView(more, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                UiUtils.dp(activity, 48)
            ));
        }
        // Chooses between the loading placeholder and the no-messages text using historyLoading.
        if (messages.isEmpty()) {
            TextView empty = UiUtils.createText(
                activity,
                historyLoading ? "Загружаем переписку…" : "Здесь пока нет сообщений",
                15,
                UiUtils.TEXT_HINT
            );
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(
                UiUtils.dp(activity, 24),
                UiUtils.dp(activity, 40),
                UiUtils.dp(activity, 24),
                UiUtils.dp(activity, 40)
            );
            messageList.addView(empty);
        }
        // Adds a day label whenever the formatted day differs from the previous message's. Because
        // rows follow seq order, a message whose createdAt goes back in time gets another label
        // for the earlier day.
        String lastDate = "";
        for (org.json.JSONObject message : messages) {
            String dateLabel = new SimpleDateFormat(
                "d MMMM yyyy",
                new Locale("ru")
            ).format(new Date(message.optLong("createdAt")));
            if (!dateLabel.equals(lastDate)) {
                TextView date = UiUtils.createText(
                    activity,
                    dateLabel,
                    12,
                    UiUtils.TEXT_HINT
                );
                date.setGravity(Gravity.CENTER);
                date.setPadding(
                    0,
                    UiUtils.dp(activity, 10),
                    0,
                    UiUtils.dp(activity, 12)
                );
                messageList.addView(date);
                lastDate = dateLabel;
            }
            // Outbound rows align to the end with 28 dp of leading space, system rows are centred,
            // and every other direction, including an unknown one, is treated as an incoming
            // message on the start side.
            String direction = message.optString("direction");
            boolean outbound = "outbound".equals(direction);
            boolean note = "note".equals(direction);
            boolean system = "system".equals(direction);
            LinearLayout row = UiUtils.createVerticalLayout(activity);
            row.setTag(message.optString("id"));
            row.setGravity(outbound ? Gravity.END : system ? Gravity.CENTER_HORIZONTAL : Gravity.START);
            row.setPadding(
                outbound ? UiUtils.dp(activity, 28) : 0,
                0,
                outbound || system ? 0 : UiUtils.dp(activity, 24),
                UiUtils.dp(activity, 8)
            );
            LinearLayout bubble = UiUtils.createVerticalLayout(activity);
            bubble.setPadding(
                UiUtils.dp(activity, 12),
                UiUtils.dp(activity, 9),
                UiUtils.dp(activity, 12),
                UiUtils.dp(activity, 8)
            );
            // roundedBackground draws no stroke for a transparent stroke colour, so system bubbles
            // have neither fill nor border; notes, outbound and incoming messages each get their
            // own fill colour.
            bubble.setBackground(roundedBackground(
                system ? Color.TRANSPARENT
                    : note ? Color.rgb(255, 246, 219)
                    : outbound ? Color.rgb(236, 228, 253)
                    : Color.WHITE,
                15,
                system ? Color.TRANSPARENT : UiUtils.BORDER
            ));
            // The sender name falls back to a system label or a customer label. Notes get a suffix
            // so the team can tell them apart from replies.
            TextView title = UiUtils.createText(
                activity,
                optStringOr(
                    message,
                    "senderName",
                    system ? "Система" : "Клиент"
                ) + (note ? " · Заметка" : ""),
                12,
                outbound ? UiUtils.ACCENT : UiUtils.TEXT_HINT
            );
            title.setTypeface(null, Typeface.BOLD);
            bubble.addView(title);

            // The reply preview appears only when replyToId is non-empty. Its second line uses
            // replyBody, then replyFileName, then a generic attachment label, and it is limited to
            // 3 lines.
            if (!optStringOr(message, "replyToId", "").isEmpty()) {
                TextView quoted = UiUtils.createText(
                    activity,
                    "↳ " + optStringOr(message, "replySenderName", "Сообщение") + "\n" + optStringOr(
                        message,
                        "replyBody",
                        optStringOr(message, "replyFileName", "Вложение")
                    ),
                    12,
                    UiUtils.TEXT_HINT
                );
                quoted.setMaxLines(3);
                quoted.setPadding(
                    UiUtils.dp(activity, 8),
                    UiUtils.dp(activity, 6),
                    UiUtils.dp(activity, 8),
                    UiUtils.dp(activity, 6)
                );
                quoted.setBackground(roundedBackground(Color.rgb(244, 241, 250), 7, Color.TRANSPARENT));
                bubble.addView(quoted);
            }
            // A deletedAt above zero swaps the body for a placeholder. It also skips product
            // cards, attachments and, further down, the action menu.
            boolean deleted = message.optLong("deletedAt") > 0;
            String body = deleted
                ? "Сообщение удалено"
                : optStringOr(message, "body", "");
            if (!body.isEmpty()) {
                TextView text = UiUtils.createText(
                    activity,
                    body,
                    system ? 13 : 16,
                    deleted || system ? UiUtils.TEXT_HINT : UiUtils.TEXT_DARK
                );
                text.setPadding(0, UiUtils.dp(activity, 5), 0, UiUtils.dp(activity, 4));
                text.setTextIsSelectable(true);
                bubble.addView(text);
            }
            // Product cards come from the productCards array, and entries that are not objects are
            // skipped.
            JSONArray productCards = deleted ? null : message.optJSONArray("productCards");
            for (int cardIndex = 0; productCards != null && cardIndex < productCards.length(); cardIndex++) {
                JSONObject product = productCards.optJSONObject(cardIndex);
                if (product == null) {
                    continue;
                }
                String marketCategory = optStringOr(product, "ownerId", "");
                String marketItem = optStringOr(product, "id", "");
                LinearLayout productCard = UiUtils.createVerticalLayout(activity);
                productCard.setPadding(
                    UiUtils.dp(activity, 10),
                    UiUtils.dp(activity, 8),
                    UiUtils.dp(activity, 10),
                    UiUtils.dp(activity, 4)
                );
                productCard.setBackground(roundedBackground(Color.rgb(247, 244, 253), 10, UiUtils.BORDER));
                productCard.addView(
                    UiUtils.createText(
                        activity,
                        "Товар ВКонтакте",
                        11,
                        UiUtils.TEXT_HINT
                    )
                );
                TextView productTitle = UiUtils.createText(
                    activity,
                    optStringOr(product, "title", "Товар"),
                    15,
                    UiUtils.TEXT_DARK
                );
                productTitle.setTypeface(null, Typeface.BOLD);
                productCard.addView(productTitle);
                if (!optStringOr(product, "price", "").isEmpty()) {
                    productCard.addView(UiUtils.createText(
                        activity,
                        product.optString("price"),
                        14,
                        UiUtils.ACCENT
                    ));
                }
                // The open button appears only when both ids are plain integers: the owner may
                // start with a minus and has 1 to 16 digits with no leading zero, and the item is
                // positive. Example: "-123" and "45" pass, while "0" or "12a" do not, so only
                // digit strings are joined into the URL.
                if (marketCategory.matches("^-?[1-9]\\d{0,15}$")
                    && marketItem.matches("^[1-9]\\d{0,15}$")) {
                    productCard.addView(createButton(
                        "Открыть товар ↗",
                        () -> activity.openExternalUrl("https://vk.com/market"
                            + marketCategory + "_" + marketItem)
                    ));
                }
                bubble.addView(productCard);
            }

            // When the attachments array is absent or empty, a single attachment is built from
            // attachmentId, fileName and fileMime. This local array shadows the draft attachments
            // field inside the block.
            if (!deleted) {
                JSONArray attachments = message.optJSONArray("attachments");
                if (attachments == null || attachments.length() == 0) {
                    String attachmentId = optStringOr(message, "attachmentId", "");
                    if (!attachmentId.isEmpty()) {
                        attachments = new JSONArray().put(jsonOf(
                            "id", attachmentId,
                            "name", optStringOr(message, "fileName", "Вложение"),
                            "mime", optStringOr(message, "fileMime", "application/octet-stream")
                        ));
                    }
                }
                for (int attachmentIndex = 0; attachments != null
                    && attachmentIndex < attachments.length(); attachmentIndex++) {
                    org.json.JSONObject attachment = attachments.optJSONObject(attachmentIndex);
                    if (attachment == null) {
                        continue;
                    }
                    String name = optStringOr(attachment, "name", "Вложение");
                    String mime = optStringOr(attachment, "mime", "application/octet-stream");
                    // Image MIME types get a tappable preview frame. The download button below is
                    // added for every attachment, images included.
                    if (mime.startsWith("image/")) {
                        String attachmentId = attachment.optString("id");
                        Runnable open = () -> activity.openAttachment(
                            attachment,
                            name,
                            mime,
                            () -> !destroyed
                        );
                        var context = renderer.activity;
                        FrameLayout imageFrame = new FrameLayout(context);
                        // Width is screen width minus 96 dp, clamped to 120–260 dp. At density 1,
                        // a 360 px screen gives 264, capped to 260; a 200 px screen gives 104,
                        // raised to 120. Height is fixed at 168 dp.
                        int imageWidth = Math.max(
                            UiUtils.dp(context, 120),
                            Math.min(
                                UiUtils.dp(context, 260),
                                context.getResources().getDisplayMetrics().widthPixels
                                    - UiUtils.dp(context, 96)
                            )
                        );
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                            imageWidth,
                            UiUtils.dp(context, 168)
                        );
                        imageParams.setMargins(
                            0,
                            UiUtils.dp(context, 6),
                            0,
                            UiUtils.dp(context, 4)
                        );
                        imageFrame.setLayoutParams(imageParams);
                        imageFrame.setBackground(UiUtils.roundedBox(
                            Color.rgb(240, 235, 248),
                            UiUtils.dp(context, 10),
                            UiUtils.BORDER,
                            UiUtils.dp(context, 1)
                        ));
                        // Clips the image to the frame's rounded outline, so pictures do not
                        // overflow the rounded corners.
                        imageFrame.setClipToOutline(true);
                        ImageView imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // This tag sits on a nested view, not on a direct child of messageList, so
                        // the scroll-anchor search never sees it.
                        imageView.setTag("conversation-photo-" + attachmentId);
                        imageFrame.addView(imageView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        ));
                        TextView caption = UiUtils.createText(
                            context,
                            "Фото · нажмите, чтобы открыть",
                            12,
                            UiUtils.TEXT_HINT
                        );
                        caption.setGravity(Gravity.CENTER);
                        caption.setPadding(
                            UiUtils.dp(context, 8),
                            UiUtils.dp(context, 6),
                            UiUtils.dp(context, 8),
                            UiUtils.dp(context, 6)
                        );
                        FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM
                        );
                        caption.setBackgroundColor(0xE6FFFFFF);
                        imageFrame.addView(caption, captionParams);
                        imageFrame.setContentDescription("Фото: " + name + ". Открыть на весь экран");
                        imageFrame.setFocusable(true);
                        imageFrame.setClickable(true);
                        imageFrame.setOnClickListener(clicked -> open.run());
                        // The slot ties the attachment id and name to the frame, image and
                        // caption. Queuing it in renderer.pending lets the next clearAll, at
                        // rebuild or teardown, drop it.
                        ImageSlot slot = new ImageSlot(attachmentId, name, imageFrame, imageView, caption);
                        renderer.pending.add(slot);
                        // The image is loaded lazily once the frame is about to be drawn.
                        slot.predrawListener = new PreDrawImageListener(renderer, imageFrame, slot);
                        imageFrame.getViewTreeObserver().addOnPreDrawListener(slot.predrawListener);
                        bubble.addView(imageFrame);
                    }
                    // Shows the file name on up to 2 lines, left-aligned and in its own case, and
                    // opens the same attachment as the image preview.
                    MaterialButton download = createButton("▧  " + name, () -> activity.openAttachment(
                        attachment,
                        name,
                        mime,
                        () -> !destroyed
                    ));
                    download.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    download.setAllCaps(false);
                    download.setMaxLines(2);
                    download.setContentDescription("Открыть вложение: " + name);
                    bubble.addView(download, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                }
            }

            // Failed media shows an error line. Agents also get a retry button that posts
            // retry-media with this message id. A processing or queued status shows a progress
            // line instead.
            if ("failed".equals(message.optString("mediaStatus"))) {
                bubble.addView(UiUtils.createText(
                    activity,
                    "Не удалось загрузить вложение",
                    12,
                    Color.rgb(165, 64, 56)
                ));
                if (isAgent()) {
                    bubble.addView(createButton(
                        "Повторить загрузку",
                        () -> runConversationAction(
                            "retry-media",
                            jsonOf("messageId", message.optString("id"))
                        )
                    ));
                }
            } else if ("processing".equals(message.optString("mediaStatus"))
                || "queued".equals(message.optString("mediaStatus"))) {
                bubble.addView(UiUtils.createText(
                    activity,
                    "Вложение загружается…",
                    12,
                    UiUtils.TEXT_HINT
                ));
            }
            LinearLayout footer = UiUtils.createRow(activity);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            // Times use the device locale, while the day labels above always use Russian month
            // names.
            String timeText = new SimpleDateFormat(
                "HH:mm",
                Locale.getDefault()
            ).format(new Date(message.optLong("createdAt")));
            if (message.optLong("editedAt") > 0 && !deleted) {
                timeText += " · изменено";
            }
            // Maps outbound delivery states to labels. Any other value, including empty or sent,
            // shows read only on the website channel, and only when this message's seq is at or
            // below visitorReadThroughSeq. Example: seq 40 with read-through 42 shows read; a
            // missing read-through counts as 0 and shows sent.
            if (outbound) {
                timeText += " · " + switch (optStringOr(message, "deliveryStatus", "")) {
                    case "failed" -> "Не доставлено";
                    case "processing" -> "Отправляется";
                    case "queued" -> "В очереди";
                    case "unknown" -> "Нет подтверждения";
                    default -> "website".equals(conversation.optString("channel"))
                        && message.optLong("seq") <= conversation.optLong("visitorReadThroughSeq")
                        ? "Прочитано"
                        : "Отправлено";
                };
            }
            TextView time = UiUtils.createText(
                activity,
                timeText,
                11,
                UiUtils.TEXT_HINT
            );
            footer.addView(time, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The menu button and the long press are offered only on non-system, non-deleted
            // messages, and both open the same menu.
            if (!system && !deleted) {
                MaterialButton menu = createButton("⋯", () -> showMessageMenu(message));
                menu.setContentDescription(
                    "Действия с сообщением от "
                        + optStringOr(message, "senderName", "клиента")
                );
                footer.addView(menu, new LinearLayout.LayoutParams(
                    UiUtils.dp(activity, 44),
                    UiUtils.dp(activity, 44)
                ));
                bubble.setOnLongClickListener(listeningView -> {
                    showMessageMenu(message);
                    return true;
                });
            }
            bubble.addView(footer);
            // An unknown delivery status adds a hint to check the message in the messenger; a
            // failed one adds the server's deliveryError or a generic line.
            if ("unknown".equals(message.optString("deliveryStatus"))) {
                bubble.addView(UiUtils.createText(
                    activity,
                    "Подтверждение доставки не получено. Проверьте сообщение в мессенджере.",
                    12,
                    UiUtils.TEXT_HINT
                ));
            }
            if ("failed".equals(message.optString("deliveryStatus"))) {
                bubble.addView(UiUtils.createText(
                    activity,
                    optStringOr(message, "deliveryError", "Доставка не удалась"),
                    12,
                    Color.rgb(168, 62, 62)
                ));
            }
            // Edits still in flight (processing or unknown) show a pending line. A failed edit
            // shows correctionError or a generic error in red.
            String correctionStatus = message.optString("correctionStatus");
            if ("processing".equals(correctionStatus)
                || "unknown".equals(correctionStatus)) {
                bubble.addView(UiUtils.createText(
                    activity,
                    "Изменение ещё не подтверждено каналом",
                    12,
                    UiUtils.TEXT_HINT
                ));
            } else if ("failed".equals(correctionStatus)) {
                bubble.addView(UiUtils.createText(
                    activity,
                    optStringOr(message, "correctionError", "Не удалось изменить сообщение"),
                    12,
                    Color.rgb(168, 62, 62)
                ));
            }
            // System bubbles take the full row width; the others wrap their content so the row
            // gravity can place them.
            row.addView(bubble, new LinearLayout.LayoutParams(
                system ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            messageList.addView(row);
        }
        // anchorOffset is reassigned in the search loop, so it cannot be captured by the lambda;
        // this final copy can.
        int restoreOffset = anchorOffset;
        // Posted so that it runs after the new rows have been laid out and their heights and tops
        // are real. Scrolling to the list height lets the ScrollView clamp to the bottom. If the
        // anchor message no longer exists, the old scrollY is restored. With no anchor and no
        // bottom pinning, the position is left as is.
        scrollView.post(() -> {
            if (destroyed) {
                return;
            }
            if (forceBottom || shouldStayAtBottom) {
                scrollView.scrollTo(0, Math.max(0, messageList.getHeight()));
            } else if (anchorId != null) {
                for (int index = 0; index < messageList.getChildCount(); index++) {
                    View child = messageList.getChildAt(index);
                    if (anchorId.equals(child.getTag())) {
                        scrollView.scrollTo(
                            0,
                            Math.max(0, child.getTop() - restoreOffset)
                        );
                        return;
                    }
                }
                scrollView.scrollTo(0, savedScrollY);
            }
        });
    }


/**
 * Returns while the composer views are not built. Otherwise it rebuilds the quote row and one row
 * per attached file. Both × buttons run the same sequence: change state, persist it, rebuild these
 * rows, then refresh the button states.
 */
public final void renderQuoteAndFiles() {
        if (quoteContainer == null) {
            return;
        }
        quoteContainer.removeAllViews();
        attachmentList.removeAllViews();
        if (quote != null) {
            LinearLayout quoteRow = UiUtils.createRow(activity);
            quoteRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView quoteText = UiUtils.createText(
                activity,
                "↳ "
                    + optStringOr(quote, "senderName", "Сообщение")
                    + ": "
                    + optStringOr(quote, "body", "Вложение"),
                12,
                UiUtils.ACCENT
            );
            quoteText.setMaxLines(2);
            quoteRow.addView(quoteText, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
            ));
            MaterialButton clear = createButton("×", () -> {
                quote = null;
                saveState();
                renderQuoteAndFiles();
                updateInputState();
            });
            clear.setContentDescription("Убрать цитату");
            quoteRow.addView(clear, new LinearLayout.LayoutParams(
                UiUtils.dp(activity, 44),
                UiUtils.dp(activity, 44)
            ));
            quoteContainer.addView(quoteRow);
        }
        for (org.json.JSONObject file : attachments) {
            LinearLayout row = UiUtils.createRow(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = UiUtils.createText(
                activity,
                "▧ " + optStringOr(file, "name", "Файл"),
                13,
                UiUtils.TEXT_DARK
            );
            name.setMaxLines(1);
            row.addView(name, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
            ));
            MaterialButton remove = createButton(
                "×",
                () -> {
                    // JSONObject does not override equals, so this removes exactly this entry even
                    // if another file has identical fields.
                    attachments.remove(file);
                    saveState();
                    renderQuoteAndFiles();
                    updateInputState();
                }
            );
            remove.setContentDescription(
                "Убрать файл " + optStringOr(file, "name", "")
            );
            row.addView(remove, new LinearLayout.LayoutParams(
                UiUtils.dp(activity, 44),
                UiUtils.dp(activity, 44)
            ));
            attachmentList.addView(row);
        }
    }


/**
 * Stores the file list and the quote, with an empty string when there is no quote, using
 * asynchronous apply. Composer text is stored separately, under draftKeyFor().
 */
public final void saveState() {
        org.json.JSONArray files = new org.json.JSONArray();
        for (org.json.JSONObject file : attachments) {
            files.put(file);
        }
        prefs.edit()
            .putString(draftKey + "files", files.toString())
            .putString(draftKey + "quote", quote == null ? "" : quote.toString())
            .apply();
    }


/**
 * The radius is in dp and the stroke is 1 dp. Passing Color.TRANSPARENT as strokeColor means no
 * border at all.
 */
public final GradientDrawable roundedBackground(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(UiUtils.dp(activity, radiusDp));
        if (strokeColor != Color.TRANSPARENT) {
            drawable.setStroke(UiUtils.dp(activity, 1), strokeColor);
        }
        return drawable;
    }


/**
 * Says nothing once the screen is destroyed, so late callbacks do not pop messages over another
 * screen.
 */
public final void toast(String text) {
        if (!destroyed) {
            android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_LONG).show();
        }
    }


/**
 * Ignored during a send or an upload. The current text must be saved before noteMode flips,
 * because draftKeyFor depends on it. Example: reply text goes to "…:reply-text", then the saved
 * "…:note-text" is loaded. The quote is dropped and the cursor moves to the end.
 */
public final void toggleNote() {
        if (sending || uploading) {
            return;
        }
        prefs.edit().putString(draftKeyFor(), composerField.getText().toString()).apply();
        noteMode = !noteMode;
        prefs.edit().putBoolean(draftKey + "note", noteMode).apply();
        quote = null;
        settingText = true;
        composerField.setText(prefs.getString(draftKeyFor(), ""));
        composerField.setSelection(composerField.length());
        settingText = false;
        saveState();
        renderQuoteAndFiles();
        updateInputState();
    }


/**
 * Hint priority: view-only for non-agents, then a reopen prompt when replying is blocked, then the
 * note or reply prompt. Send needs text or at least one file and no send or upload running. Attach
 * stays enabled below 10 files: 9 allows another, 10 does not.
 */
public final void updateInputState() {
        if (composerField == null || sendButton == null) {
            return;
        }
        boolean editable = canReply();
        composerField.setEnabled(editable);
        composerField.setHint(!isAgent()
            ? "Доступ только для просмотра"
            : !editable
            ? "Откройте диалог, чтобы ответить"
            : noteMode
            ? "Заметка для команды…"
            : "Напишите сообщение…");
        noteHint.setText(noteMode
            ? "Внутренняя заметка · видна команде"
            : "Ответ клиенту");
        noteButton.setText(noteMode ? "Ответ" : "Заметка");
        noteButton.setEnabled(editable && !sending && !uploading);
        sendButton.setText(sending ? "…" : "↑");
        sendButton.setEnabled(editable && !sending && !uploading
            && (composerField.length() > 0 || !attachments.isEmpty()));
        attachButton.setText(uploading ? "…" : "＋");
        attachButton.setEnabled(editable && !sending && !uploading && attachments.size() < 10);
    }


/**
 * Uploads one file at a time by recursing on index, and moves on after both success and failure.
 * This method only ever clears uploading, never sets it. At the end, one toast reports the number
 * of failures and the first error.
 */
public final void uploadFiles(
        java.util.ArrayList<Uri> uris,
        int index,
        java.util.ArrayList<String> errors
    ) {
        if (destroyed) {
            return;
        }
        if (index >= uris.size()) {
            uploading = false;
            updateInputState();
            renderQuoteAndFiles();
            if (!errors.isEmpty()) {
                toast(
                    "Не удалось добавить "
                        + errors.size()
                        + " файл(ов): "
                        + errors.get(0)
                );
            }
            return;
        }
        Uri uri = uris.get(index);
        // Same URI, same key: "…:upload:" plus the URI hash maps to a stored UUID that survives
        // retries until this file uploads successfully. A failed upload keeps the UUID, so a retry
        // sends the same idempotency key.
        String uploadKey = draftKey + "upload:" + sha256Hex(uri.toString());
        String idempotencyKey = uuidFor(uploadKey);
        activity.runAsyncWithHandlers(
            () -> activity.uploadAttachment(uri, idempotencyKey),
            attachment -> {
                attachments.add(attachment);
                prefs.edit().remove(uploadKey).apply();
                uploadFiles(uris, index + 1, errors);
            },
            error -> {
                errors.add(errorMessage(error));
                uploadFiles(uris, index + 1, errors);
            }
        );
    }


/**
 * Returns the stored UUID for the key, or creates one. commit, unlike apply, writes before
 * returning, so the UUID is on disk before the request that carries it starts.
 */
public final String uuidFor(String key) {
        String value = prefs.getString(key, "");
        if (value.isEmpty()) {
            value = java.util.UUID.randomUUID().toString();
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }


/**
 * Same action and same payload JSON give the same key, so a retried edit with unchanged text
 * reuses its UUID; changing the text produces a new one. The newline separates action from payload
 * in the hashed text.
 */
public final String attemptKey(String action, org.json.JSONObject payload) {
        return draftKey + "attempt:" + sha256Hex(action + "\n" + payload.toString());
    }


/**
 * A rounded, borderless card with 12 dp side margins. renderHandoff uses it for the status and
 * handoff notices.
 */
public final LinearLayout createCard() {
        LinearLayout card = UiUtils.createVerticalLayout(activity);
        card.setPadding(
            UiUtils.dp(activity, 14),
            UiUtils.dp(activity, 8),
            UiUtils.dp(activity, 14),
            UiUtils.dp(activity, 4)
        );
        card.setBackground(roundedBackground(Color.rgb(243, 237, 255), 12, Color.TRANSPARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(
            UiUtils.dp(activity, 12),
            UiUtils.dp(activity, 5),
            UiUtils.dp(activity, 12),
            UiUtils.dp(activity, 5)
        );
        card.setLayoutParams(params);
        return card;
    }


/**
 * False while history loads, for non-agents and for closed or spam conversations. Example: an
 * owner on a conversation with status spam cannot reply.
 */
public final boolean canReply() {
        String status = conversation.optString("status");
        return !historyLoading && isAgent() && !"closed".equals(status) && !"spam".equals(status);
    }


/**
 * Exactly four roles count as agents. A missing user, a missing role or any other role gives a
 * view-only screen.
 */
public final boolean isAgent() {
        org.json.JSONObject user = activity.userData == null
            ? null
            : activity.userData.optJSONObject("user");
        String role = user == null ? "" : user.optString("role");
        return "owner".equals(role)
            || "admin".equals(role)
            || "supervisor".equals(role)
            || "manager".equals(role);
    }


/**
 * Known channel codes get display names. An unknown code is shown as is, and an empty one falls
 * back to a customer label.
 */
public final String channelName() {
        return switch (conversation.optString("channel")) {
            case "vk" -> "ВКонтакте";
            case "max" -> "MAX";
            case "telegram" -> "Telegram";
            case "avito" -> "Авито";
            case "email" -> "Почта";
            case "instagram" -> "Instagram";
            case "website" -> "Сайт";
            default -> optStringOr(conversation, "channel", "Клиент");
        };
    }


/**
 * Enforces a 44 dp minimum touch target. The background tint is also cleared, because
 * MaterialButton would otherwise paint its default tint over the transparent drawable.
 */
public final MaterialButton createButton(String text, Runnable action) {
        MaterialButton button = UiUtils.createButton(activity, text, action);
        button.setAllCaps(false);
        button.setTextColor(UiUtils.ACCENT);
        button.setTextSize(13);
        button.setMinWidth(UiUtils.dp(activity, 44));
        button.setMinimumWidth(UiUtils.dp(activity, 44));
        button.setMinHeight(UiUtils.dp(activity, 44));
        button.setMinimumHeight(UiUtils.dp(activity, 44));
        button.setPadding(
            UiUtils.dp(activity, 10),
            0,
            UiUtils.dp(activity, 10),
            0
        );
        button.setBackground(roundedBackground(Color.TRANSPARENT, 10, Color.TRANSPARENT));
        button.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        return button;
    }


/**
 * A missing or null field gives a no-data text, 1 means consent given, and any other value, such
 * as 0, means consent refused.
 */
public final String consentText(String field) {
        return conversation.isNull(field) || !conversation.has(field)
            ? "Нет сведений"
            : conversation.optInt(field) == 1
            ? "Согласие получено"
            : "Согласие не предоставлено";
    }


/**
 * Ignored while another action runs, while history loads, or for non-agents. It writes action and
 * the conversation's current version into the caller's payload object itself. On success it forces
 * internal notes into the next load and reloads; errors are handled by runAsync.
 */
public final void runConversationAction(String action, org.json.JSONObject payload) {
        if (busy || historyLoading || !isAgent()) {
            return;
        }
        if (payload == null) {
            payload = new org.json.JSONObject();
        }
        putQuietly(payload, "action", action);
        putQuietly(payload, "version", conversation.optLong("version"));
        // payload is reassigned above, so the lambda needs this effectively final alias.
        org.json.JSONObject request = payload;
        runAsync(
            () -> activity.api("POST", conversationPath() + "/actions", request),
            response -> {
                lastRefreshAt = 0;
                reload();
            }
        );
    }


/**
 * One dialog serves two modes: edit sends edit-message with the trimmed new body, and recall sends
 * recall with only the message id. The text field is added only in edit mode, so only edit mode
 * checks it for emptiness.
 */
public final void showEditDialog(
        org.json.JSONObject message,
        boolean recall
    ) {
        AppCompatEditText field = UiUtils.createInput(
            activity,
            "Текст сообщения",
            false
        );
        field.setSingleLine(false);
        field.setInputType(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );
        field.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        field.setText(optStringOr(message, "body", ""));
        LinearLayout form = createSection();
        form.addView(UiUtils.createText(
            activity,
            recall
                ? "Сообщение будет удалено у клиента, если канал поддерживает удаление."
                : "Изменение отправится в канал клиента.",
            14,
            UiUtils.TEXT_HINT
        ));
        if (!recall) {
            form.addView(field);
        }
        TextView error = UiUtils.createText(
            activity,
            "",
            13,
            Color.rgb(168, 62, 62)
        );
        form.addView(error);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(recall ? "Удалить сообщение?" : "Редактировать ответ")
            .setView(form)
            .setPositiveButton(recall ? "Удалить" : "Сохранить", null)
            .setNegativeButton("Отмена", null)
            .create();
        // The positive button was created with a null listener, and its click handler is replaced
        // once the dialog shows. A direct OnClickListener on the button stops AlertDialog from
        // dismissing on click, so validation errors keep the dialog open.
        dialog.setOnShowListener(ignored -> {
            android.widget.Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(clicked -> {
                String value = field.getText().toString().trim();
                if (!recall && value.isEmpty()) {
                    error.setText("Сообщение не должно быть пустым");
                    field.requestFocus();
                    return;
                }
                // Blocks double submission and dismissal while the request runs. Every outcome
                // below makes the dialog cancelable again.
                save.setEnabled(false);
                dialog.setCancelable(false);
                error.setText("");
                String action = recall ? "recall" : "edit-message";
                org.json.JSONObject payload = recall
                    ? jsonOf("messageId", message.optString("id"))
                    : jsonOf(
                        "messageId", message.optString("id"),
                        "body", value
                    );
                // The attempt key is derived from the payload before the idempotency key is added,
                // and the request is a copy, so the payload hashed here stays unchanged. uuidFor
                // then runs on the background task, where its synchronous commit happens.
                String idempotencyKey = attemptKey(action, payload);
                activity.runAsyncWithHandlers(
                    () -> {
                        org.json.JSONObject request = new org.json.JSONObject(payload.toString());
                        putQuietly(
                            request,
                            "idempotencyKey",
                            uuidFor(idempotencyKey)
                        );
                        org.json.JSONObject response = activity.api(
                            "POST",
                            conversationPath() + "/" + action,
                            request
                        );
                        // The stored UUID is dropped only after the API call returns without
                        // throwing, so a failed attempt retried with the same text reuses it.
                        prefs.edit().remove(idempotencyKey).apply();
                        return response;
                    },
                    responseData -> {
                        dialog.setCancelable(true);
                        // A pending answer keeps the dialog open with the server's error or a
                        // default text. Because the key was already removed, pressing save again
                        // sends a new UUID.
                        if (responseData.optBoolean("pending", false)) {
                            save.setEnabled(true);
                            error.setText(responseData.optString(
                                "error",
                                "Канал не подтвердил доставку сообщения"
                            ));
                        } else {
                            lastRefreshAt = 0;
                            dialog.dismiss();
                            reload();
                            if (!recall) {
                                toast("Изменение принято каналом");
                            }
                        }
                    },
                    failure -> {
                        dialog.setCancelable(true);
                        save.setEnabled(true);
                        android.content.SharedPreferences.Editor recoveredAttempt =
                            prefs.edit();
                        if (failure instanceof ApiException) {
                            int responseCode = ((ApiException) failure).code;
                            if (responseCode == 401) {
                                activity.showLogin();
                                return;
                            } else if (
                                responseCode == 403
                                    || responseCode == 404
                                    || responseCode == 409
                            ) {
                                recoveredAttempt.remove(idempotencyKey);
                            }
                        }
                        recoveredAttempt.apply();
                        error.setText(errorMessage(failure));
                    }
                );
            });
        });
        dialog.show();
    }


/**
 * Does nothing until the first load finishes. Then it opens a scrollable dialog of label and value
 * rows built from the conversation JSON and the signed-in user's groups.
 */
public final void showCustomerCard() {
        if (historyLoading) {
            return;
        }
        LinearLayout section = createSection();
        TextView name = UiUtils.createText(
            activity,
            optStringOr(conversation, "name", "Клиент"),
            22,
            UiUtils.TEXT_DARK
        );
        name.setTypeface(null, Typeface.BOLD);
        section.addView(name);
        addRow(section, "Телефон", optStringOr(conversation, "phone", "Не указан"));
        addRow(section, "Канал", channelName());
        addRow(section, "Статус", switch (conversation.optString("status")) {
            case "waiting_customer" -> "Ожидает клиента";
            case "closed" -> "Закрыт";
            case "spam" -> "Спам";
            default -> "В работе";
        });
        // No groupId gives the shared-queue label. A groupId that is not in userData's groups
        // shows a generic department label; otherwise the matching group's name is shown.
        String groupId = optStringOr(conversation, "groupId", "");
        String groupName = "Общая очередь";
        if (!groupId.isEmpty()) {
            org.json.JSONArray groups = activity.userData == null
                ? null
                : activity.userData.optJSONArray("groups");
            groupName = "Отдел";
            for (int index = 0; groups != null && index < groups.length(); index++) {
                org.json.JSONObject group = groups.optJSONObject(index);
                if (group != null && groupId.equals(group.optString("id"))) {
                    groupName = group.optString("name");
                    break;
                }
            }
        }
        addRow(section, "Отдел", groupName);
        addRow(section, "Источник", optStringOr(conversation, "source", "Не указан"));
        String entryPath = optStringOr(conversation, "entryPath", "");
        if (!entryPath.isEmpty()) {
            addRow(section, "Страница обращения", entryPath);
        }
        // Uses the device's medium date and short time format. A missing createdAt reads as 0 and
        // shows the epoch.
        addRow(
            section,
            "Создан",
            java.text.DateFormat
                .getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(new Date(conversation.optLong("createdAt")))
        );
        // Tags are a JSON array stored as text. A missing or empty field falls back to "[]" and
        // adds no row. Example: ["vip","b2b"] becomes "vip, b2b".
        String tags = optStringOr(conversation, "tags", "[]");
        if (!"[]".equals(tags)) {
            try {
                org.json.JSONArray tagItems = new org.json.JSONArray(tags);
                java.util.ArrayList<String> values = new java.util.ArrayList<>();
                for (int index = 0; index < tagItems.length(); index++) {
                    values.add(tagItems.optString(index));
                }
                addRow(section, "Метки", android.text.TextUtils.join(", ", values));
            } catch (Exception ignored) {
                // Malformed tags are left out of the card.
            }
        }
        addRow(section, "Личные данные", consentText("personalDataConsent"));
        addRow(section, "Рассылки", consentText("marketingConsent"));
        // The survey answer row appears only when customerDiscovery has a non-empty answerLabel.
        org.json.JSONObject discovery = conversation.optJSONObject("customerDiscovery");
        if (discovery != null && !optStringOr(discovery, "answerLabel", "").isEmpty()) {
            addRow(section, "Ответ клиента", discovery.optString("answerLabel"));
        }
        section.addView(createButton(
            "Другие обращения клиента",
            () -> activity.showCustomerConversations(conversation)
        ));
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(section);
        customerDialog = new AlertDialog.Builder(activity)
            .setTitle("Карточка клиента")
            .setView(scroll)
            .setPositiveButton("Готово", null)
            .show();
    }


/**
 * Adds a small grey label above a selectable value, so phone numbers and similar values can be
 * copied.
 */
public final void addRow(LinearLayout parent, String label, String value) {
        TextView labelView = UiUtils.createText(
            activity,
            label,
            12,
            UiUtils.TEXT_HINT
        );
        labelView.setPadding(0, UiUtils.dp(activity, 12), 0, UiUtils.dp(activity, 2));
        parent.addView(labelView);
        TextView valueView = UiUtils.createText(
            activity,
            value,
            15,
            UiUtils.TEXT_DARK
        );
        valueView.setTextIsSelectable(true);
        parent.addView(valueView);
    }


public final LinearLayout createSection() {
        LinearLayout section = UiUtils.createVerticalLayout(activity);
        section.setPadding(
            UiUtils.dp(activity, 22),
            UiUtils.dp(activity, 12),
            UiUtils.dp(activity, 22),
            UiUtils.dp(activity, 12)
        );
        return section;
    }


/**
 * The composer keeps separate drafts per mode, for example "u7:c1:note-text" and
 * "u7:c1:reply-text".
 */
public final String draftKeyFor() {
        return draftKey + (noteMode ? "note-text" : "reply-text");
    }


/**
 * labels and actions are parallel lists, and the dialog's item index looks up both, so each label
 * must be added together with its action. Copy is always offered. Quoting needs a replyable
 * conversation, no send running, a non-system, non-note message, and either an incoming message or
 * an outbound one that is sent or has no delivery status.
 */
public final void showMessageMenu(org.json.JSONObject message) {
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        java.util.ArrayList<Runnable> actions = new java.util.ArrayList<>();
        String deliveryStatus = optStringOr(message, "deliveryStatus", "");
        boolean senderDelivered = !"outbound".equals(message.optString("direction"))
            || deliveryStatus.isEmpty()
            || "sent".equals(deliveryStatus);
        if (canReply() && !sending && senderDelivered
            && !"system".equals(message.optString("direction"))
            && !"note".equals(message.optString("direction"))) {
            labels.add("Ответить с цитатой");
            actions.add(() -> {
                quote = message;
                saveState();
                renderQuoteAndFiles();
                updateInputState();
            });
        }
        labels.add("Копировать текст");
        actions.add(() -> {
            ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the body, or an empty string when the message has none.
            clipboard.setPrimaryClip(ClipData.newPlainText("message", optStringOr(message, "body", "")));
        });
        org.json.JSONObject user = activity.userData == null
            ? null
            : activity.userData.optJSONObject("user");
        String channel = conversation.optString("channel");
        String correctionStatus = message.optString("correctionStatus");
        boolean channelCanCorrect = "website".equals(channel)
            || "telegram".equals(channel)
            || "vk".equals(channel)
            || "max".equals(channel)
            || "avito".equals(channel);
        // Edit and delete need all of these: an agent who sent this outbound message, not deleted,
        // not a discovery survey, no correction in flight, a channel that supports corrections,
        // and delivery confirmed as sent unless the channel is website.
        if (isAgent()
            && user != null
            && user.optString("id").equals(message.optString("senderId"))
            && "outbound".equals(message.optString("direction"))
            && message.optLong("deletedAt") == 0
            && !"discovery_survey".equals(message.optString("purpose"))
            && !"processing".equals(correctionStatus)
            && !"unknown".equals(correctionStatus)
            && channelCanCorrect
            && ("website".equals(channel) || "sent".equals(message.optString("deliveryStatus")))) {
            // For the one channel excluded here, only delete is offered.
            if (!"avito".equals(conversation.optString("channel"))) {
                labels.add("Редактировать");
                actions.add(() -> showEditDialog(message, false));
            }
            labels.add("Удалить сообщение");
            actions.add(() -> showEditDialog(message, true));
        }
        new AlertDialog.Builder(activity)
            .setTitle("Сообщение")
            .setItems(labels.toArray(new String[0]), (ignored, index) -> actions.get(index).run())
            .setNegativeButton("Отмена", null)
            .show();
    }


/**
 * Allows one action at a time through busy. The action panel is rebuilt right away, and since its
 * state string includes busy, its buttons show disabled. busy is cleared before done runs. An auth
 * error opens login and skips the final rebuilds.
 */
public final void runAsync(java.util.concurrent.Callable<org.json.JSONObject> task, Consumer<org.json.JSONObject> done) {
        if (busy || destroyed) {
            return;
        }
        busy = true;
        renderHandoff();
        activity.runAsyncWithHandlers(
            task,
            result -> {
                busy = false;
                done.accept(result);
                renderHandoff();
                updateInputState();
            },
            error -> {
                busy = false;
                if (isAuthError(error)) {
                    activity.showLogin();
                    return;
                }
                toast(errorMessage(error));
                renderHandoff();
                updateInputState();
            }
        );
    }


/**
 * The id is URL-encoded so characters like "/" or "?" cannot change the path.
 */
public final String conversationPath() {
        return "/api/conversations/" + android.net.Uri.encode(conversationId);
    }


/**
 * Loads one page of up to 50 messages: the newest page while historyLoading, otherwise the page
 * before minSeq. Internal notes are requested for agents when they have not been fetched in the
 * last 60 s or a refresh was forced. The generation, cursor and mode are captured at call time.
 */
public final void loadMessages() {
        if (destroyed || loading || rootView == null) {
            return;
        }
        loading = true;
        int generation = requestCounter;
        long beforeSeq = minSeq;
        boolean recent = historyLoading;
        boolean includeInternal = isAgent()
            && (lastRefreshAt == 0
            || System.currentTimeMillis() - lastRefreshAt > 60_000);
        activity.runAsyncWithHandlers(
            () -> {
                org.json.JSONObject response = activity.api(
                    "GET",
                    recent
                        ? conversationPath() + "/messages?limit=50"
                            + (includeInternal ? "&includeInternalNotes=true" : "")
                        : conversationPath()
                            + "/messages?beforeSeq="
                            + beforeSeq
                            + "&limit=50"
                            + (includeInternal ? "&includeInternalNotes=true" : ""),
                    null
                );
                // A null response becomes an empty object, so optJSONArray gives null and
                // mergeMessages returns at once.
                return response == null ? new org.json.JSONObject() : response;
            },
            response -> {
                // A newer generation or a destroyed screen only clears loading; nothing is merged
                // or rendered.
                if (generation != requestCounter || destroyed) {
                    loading = false;
                    return;
                }
                JSONArray items = response.optJSONArray("messages");
                int previousCount = messagesById.size();
                mergeMessages(items, false);
                // Without a server flag, a full page of exactly 50 items is taken to mean older
                // messages may exist.
                hasOlder = response.optBoolean(
                    "hasOlder",
                    items != null && items.length() == 50
                );
                loading = false;
                historyLoading = false;
                if (includeInternal) {
                    lastRefreshAt = System.currentTimeMillis();
                }
                // The first pass fetches only the newest page and records its highest seq in
                // lastSeq. It then bumps the generation and immediately issues a second request
                // for the page before the oldest loaded seq, minSeq. Only that follow-up renders.
                if (recent) {
                    lastSeq = messagesById.values().stream()
                        .mapToLong(message -> message.optLong("seq"))
                        .max()
                        .orElse(0);
                    // loading was cleared above, so the chained call passes its guard. The bump
                    // makes any other callback from the old generation stale.
                    requestCounter += 1;
                    loadMessages();
                    return;
                }
                // recent is false here, so preserveBottom is true and the list is rebuilt even if
                // the snapshot matches.
                renderMessages(!recent, false);
                // A full page that added no new ids triggers another page request at once, using
                // the current minSeq.
                if (hasOlder && items != null && items.length() == 50
                    && messagesById.size() == previousCount) {
                    requestCounter += 1;
                    loadMessages();
                }
            },
            error -> {
                if (generation != requestCounter || destroyed) {
                    loading = false;
                    return;
                }
                loading = false;
                historyLoading = false;
                // A failure on the first page only shows a toast. A failure on an older page
                // re-renders, keeping the scroll position.
                if (recent) {
                    Toast.makeText(
                        activity,
                        "Не удалось загрузить сообщения: " + errorMessage(error),
                        Toast.LENGTH_LONG
                    ).show();
                } else {
                    renderMessages(true, false);
                }
            }
        );
    }



/**
 * Bumping the counter invalidates callbacks still in flight, and clearing loading lets
 * startPolling start at once even if an earlier load has not returned.
 */
public final void reload() {
        requestCounter++;
        loading = false;
        startPolling();
    }


public final void renderHandoff() {
        if (actionsPanel == null) {
            return;
        }
        org.json.JSONObject handoff = handoffState == null
            ? null
            : handoffState.optJSONObject("lastHandoff");
        org.json.JSONObject pending = handoffState == null
            ? null
            : handoffState.optJSONObject("handoff");
        // The hidden flag is keyed by handoff id and status. Hiding h1 while pending sets
        // "…hide:h1:pending"; when h1 becomes accepted, the key changes and the card shows again.
        String hiddenHandoffKey = handoff == null
            ? ""
            : draftKey + "hide:" + handoff.optString("id") + ":"
            + handoff.optString("status");
        // Skip rebuilding when nothing shown in the panel has changed.
        String state = conversation.optString("status") + conversation.optString("closeReason")
            + handoffState + roomsState.optJSONArray("rooms") + prefs.getBoolean(
            hiddenHandoffKey,
            false
        ) + busy;
        if (state.equals(lastState)) {
            return;
        }
        lastState = state;
        actionsPanel.removeAllViews();
        String status = conversation.optString("status");
        // Closed, spam and waiting conversations get a status card. The close reason is shown only
        // for closed and spam.
        if ("closed".equals(status) || "spam".equals(status) || "waiting_customer".equals(status)) {
            LinearLayout card = createCard();
            card.addView(UiUtils.createText(
                activity,
                "waiting_customer".equals(status)
                    ? "Ожидаем ответ клиента"
                    : "spam".equals(status) ? "Диалог отмечен как спам" : "Диалог закрыт",
                14,
                UiUtils.TEXT_DARK
            ));
            if (!"waiting_customer".equals(status) && !optStringOr(conversation, "closeReason", "").isEmpty()) {
                card.addView(UiUtils.createText(
                    activity,
                    optStringOr(conversation, "closeReason", ""),
                    12,
                    UiUtils.TEXT_HINT
                ));
            }
            // The agent's button sends in_progress for a waiting conversation and open otherwise.
            if (isAgent()) {
                MaterialButton reopen = createButton(
                    "waiting_customer".equals(status)
                        ? "Вернуть в работу"
                        : "Открыть диалог",
                    () -> runConversationAction(
                        "status",
                        jsonOf("status", "waiting_customer".equals(status) ? "in_progress" : "open")
                    )
                );
                reopen.setEnabled(!busy);
                card.addView(reopen);
            }
            actionsPanel.addView(card);
        }
        // Hiding the handoff notice removes only the handoff card; the status card above stays.
        if (handoff == null || prefs.getBoolean(hiddenHandoffKey, false)) {
            return;
        }
        String handoffStatus = handoff.optString("status");
        LinearLayout card = createCard();
        String roomName = optStringOr(handoff, "roomName", "отдел");
        String handoffText;
        // Unknown handoff statuses fall to the no-longer-available text.
        switch (handoffStatus) {
            case "accepted":
                handoffText = "Принято в «" + roomName + "» · " + optStringOr(
                    handoff,
                    "acceptedByName",
                    "сотрудник"
                );
                break;
            case "rejected":
                handoffText = "«" + roomName + "» отклонил передачу";
                break;
            case "cancelled":
                handoffText = "Передача в «" + roomName + "» отменена";
                break;
            case "pending":
                handoffText = "Передача в «" + roomName + "» · ожидает принятия";
                break;
            default:
                handoffText = "Передача в «" + roomName + "» больше недоступна";
                break;
        }
        card.addView(UiUtils.createText(
            activity,
            handoffText,
            13,
            UiUtils.TEXT_DARK
        ));
        if (pending != null && !optStringOr(pending, "note", "").isEmpty()) {
            card.addView(UiUtils.createText(
                activity,
                pending.optString("note"),
                12,
                UiUtils.TEXT_HINT
            ));
        }
        LinearLayout responseRow = UiUtils.createRow(activity);
        // Accept and reject appear only for a pending handoff, an agent, and a room id listed in
        // roomsState's rooms. Cancel depends only on the server's canCancel flag. Each call posts
        // the pending handoff's version and URL-encodes its id.
        if ("pending".equals(handoffStatus) && pending != null && isAgent()) {
            String roomId = pending.optString("roomId");
            JSONArray rooms = roomsState.optJSONArray("rooms");
            boolean canRespond = false;
            for (int index = 0; rooms != null && index < rooms.length(); index++) {
                JSONObject room = rooms.optJSONObject(index);
                if (room != null && roomId.equals(room.optString("id"))) {
                    canRespond = true;
                    break;
                }
            }
            if (canRespond) {
                MaterialButton accept = createButton("Принять", () -> runAsync(
                    () -> activity.api(
                        "POST",
                        "/api/inbox/handoffs/" + android.net.Uri.encode(pending.optString("id")) + "/accept",
                        jsonOf("version", pending.optLong("version"))
                    ),
                    response -> {
                        lastRefreshAt = 0;
                        reload();
                    }
                ));
                accept.setEnabled(!busy);
                responseRow.addView(accept);
                MaterialButton reject = createButton("Отклонить", () -> runAsync(
                    () -> activity.api(
                        "POST",
                        "/api/inbox/handoffs/" + android.net.Uri.encode(pending.optString("id")) + "/reject",
                        jsonOf("version", pending.optLong("version"))
                    ),
                    response -> {
                        lastRefreshAt = 0;
                        reload();
                    }
                ));
                reject.setEnabled(!busy);
                responseRow.addView(reject);
            }
            if (pending.optBoolean("canCancel")) {
                MaterialButton cancel = createButton("Отменить", () -> runAsync(
                    () -> activity.api(
                        "POST",
                        "/api/inbox/handoffs/" + android.net.Uri.encode(pending.optString("id")) + "/cancel",
                        jsonOf("version", pending.optLong("version"))
                    ),
                    response -> {
                        lastRefreshAt = 0;
                        reload();
                    }
                ));
                cancel.setEnabled(!busy);
                responseRow.addView(cancel);
            }
        }
        // Always present. The flag is stored only in this device's prefs under hiddenHandoffKey,
        // and the panel is rebuilt at once.
        MaterialButton hide = createButton(
            "Скрыть",
            () -> {
                prefs.edit().putBoolean(hiddenHandoffKey, true).apply();
                renderHandoff();
            }
        );
        hide.setContentDescription(
            "Скрыть уведомление о передаче только на этом устройстве"
        );
        responseRow.addView(hide);
        // Puts the buttons in a horizontal scroller, so a long row of buttons does not squeeze
        // them on narrow screens.
        HorizontalScrollView actionsScroll = new HorizontalScrollView(activity);
        actionsScroll.setHorizontalScrollBarEnabled(false);
        actionsScroll.addView(responseRow);
        card.addView(actionsScroll);
        actionsPanel.addView(card);
    }


// The names the screen's callers use for the members above.

public final MaterialButton createIconButton(String text, Runnable action) {
        // Builds the same transparent, 44 dp minimum button as createButton.
        return createButton(text, action);
    }

/**
 * Opens the edit dialog, or the delete dialog when recall is true.
 */
public final void applyMessageChange(org.json.JSONObject message, boolean recall) {
        showEditDialog(message, recall);
    }

public final String draftKey() {
        return draftKeyFor();
    }

public final void renderQuote() {
        renderQuoteAndFiles();
    }

public final void renderAttachments() {
        renderQuoteAndFiles();
    }

public final void updateSendButton() {
        // Rebuilds the quote and file rows and returns without effect while quoteContainer is
        // null.
        renderQuoteAndFiles();
    }

/**
 * Loads the conversation, its message page (the history first, then the changes after lastSeq),
 * its handoffs and, for agents at most once a minute, the internal chat data; the result fills the
 * header, the messages and the handoff card. A no-op while a load runs.
 */
public final void startPolling() {
        if (destroyed || loading || rootView == null) {
            return;
        }
        loading = true;
        // The pre-incremented value passed to both consumers equals requestCounter right after
        // this call; any later reload makes it stale.
        int request = ++requestCounter;
        boolean includeInternal = isAgent()
            && (lastRefreshAt == 0
            || System.currentTimeMillis() - lastRefreshAt > 60_000);
        // The loader receives the history flag, lastSeq and the internal-notes choice; the two
        // consumers receive the generation, with lastSeq and 0 respectively.
        activity.runAsyncWithErrorHandler(
            new ChatDataLoader(this, historyLoading, lastSeq, includeInternal),
            new ConversationLoadConsumer(this, request, lastSeq),
            new DialogListConsumer(this, request, 0)
        );
    }

public final void reloadHistory() {
        // Starts a fresh load through reload(), discarding callbacks still in flight.
        reload();
    }

public final void onSecondaryActionClick() {
        reload();
    }

public final void scrollToLatest(boolean preserveBottom, boolean forceBottom) {
        renderMessages(preserveBottom, forceBottom);
    }

public final void clearPending() {
        renderHandoff();
    }

public final void refreshChat() {
        reload();
    }

public final void scrollToBottom() {
        // Starts a fresh load through reload() rather than scrolling directly.
        reload();
    }

public final void updateStatus() {
        updateInputState();
    }

public final void updateFooter() {
        updateInputState();
    }

public final void updateSendState() {
        updateInputState();
    }

public final void refresh() {
        updateInputState();
    }

public final void updateActions() {
        renderHandoff();
    }

public final void updateComposer() {
        renderHandoff();
    }

public final void showNotice(String text) {
        toast(text);
    }

public final void showMessage(String text) {
        toast(text);
    }

public final void showToast(String text) {
        toast(text);
    }

public final void addMessages(org.json.JSONArray items, boolean realtime) {
        mergeMessages(items, realtime);
    }

public final void appendMessages(org.json.JSONArray items, boolean realtime) {
        mergeMessages(items, realtime);
    }

public final void render(boolean preserveBottom, boolean forceBottom) {
        renderMessages(preserveBottom, forceBottom);
    }

/**
 * Forwards both flags to renderMessages; busy is not touched.
 */
public final void setBusy(boolean preserveBottom, boolean forceBottom) {
        renderMessages(preserveBottom, forceBottom);
    }

public final boolean canAttach() {
        return canReply();
    }

public final boolean isAvailable() {
        return canReply();
    }

public final boolean canEdit() {
        return isAgent();
    }

public final void onPrimaryActionClick() {
        showCustomerCard();
    }

public final void showClientCard() {
        showCustomerCard();
    }

public final void sendAction(String action, org.json.JSONObject payload) {
        runConversationAction(action, payload);
    }

public final void performAction(String action, org.json.JSONObject payload) {
        runConversationAction(action, payload);
    }

public final void refreshMessages() {
        // Persists the draft files and quote; nothing is reloaded.
        saveState();
    }

public final void refreshState() {
        saveState();
    }

public final void resetInput() {
        saveState();
    }

public final void cancelEditing() {
        // Switches between note and reply mode, with the same guards and draft swap as toggleNote.
        toggleNote();
    }

public final void reloadAll() {
        toggleNote();
    }

public final LinearLayout getContainer() {
        return createSection();
    }

public final LinearLayout createListLayout() {
        return createSection();
    }

public final LinearLayout buildDialogContent() {
        return createSection();
    }

public final String endpointBase() {
        return conversationPath();
    }

public final String basePath() {
        return conversationPath();
    }

public final String postMessage(String action, org.json.JSONObject payload) {
        // Returns only the prefs key for this action and payload; nothing is sent.
        return attemptKey(action, payload);
    }

public final String requestIdFor(String key) {
        // Returns the stored UUID for the key, creating and committing one if absent.
        return uuidFor(key);
    }

public static String describeError(Throwable error) {
        return errorMessage(error);
    }

public static boolean isRetryable(Throwable error) {
        // True only for 401 and 403 API errors, the same test as isAuthError.
        return isAuthError(error);
    }

public static String stringOf(org.json.JSONObject object, String name, String fallback) {
        return optStringOr(object, name, fallback);
    }

public static String optText(org.json.JSONObject object, String name, String fallback) {
        return optStringOr(object, name, fallback);
    }

public static String readString(org.json.JSONObject object, String name, String fallback) {
        return optStringOr(object, name, fallback);
    }

public static org.json.JSONObject param(Object... values) {
        return jsonOf(values);
    }

public static org.json.JSONObject buildBody(Object... values) {
        return jsonOf(values);
    }

public static void putValue(org.json.JSONObject object, String name, Object value) {
        putQuietly(object, name, value);
    }

public static void putField(org.json.JSONObject object, String name, Object value) {
        putQuietly(object, name, value);
    }

/**
 * Teardown: drops the queued and shown images, so nothing in flight draws into the old screen.
 */
public final void cancelRequests() {
        // Runs only renderer.clearAll(); destroyed is not changed here.
        renderer.clearAll();
    }

/**
 * The conversation's tags, stored as a JSON array string; an empty array when missing or
 * malformed.
 */
public final JSONArray currentTags() {
        try {
            // A missing field defaults to "[]", and the catch also covers a non-array value such
            // as plain text.
            return new JSONArray(conversation.optString("tags", "[]"));
        } catch (Exception malformed) {
            return new JSONArray();
        }
    }

/**
 * Whether the warehouse tag is set, compared trimmed and in any letter case, as TagsUpdater does.
 */
public final boolean isTagged() {
        JSONArray tags = currentTags();
        for (int i = 0; i < tags.length(); i++) {
            Object value = tags.opt(i);
            // Strips leading and trailing whitespace, Unicode separators and the byte-order mark,
            // then compares against the fixed label ignoring case. Entries that are not strings
            // are skipped.
            if (value instanceof String && ((String) value).replaceAll("^[\\s\\p{Z}\\uFEFF]+|[\\s\\p{Z}\\uFEFF]+$", "").equalsIgnoreCase("\u0421\u043e \u0441\u043a\u043b\u0430\u0434\u0430")) {
                return true;
            }
        }
        return false;
    }

/**
 * The header: the customer's name, then the channel and the status label.
 */
public final void updateTitle() {
        titleView.setText(optStringOr(conversation, "name", "Клиент"));
        String statusLabel;
        // Any status other than closed, spam or waiting_customer, including a missing one, gets
        // the in-work label.
        switch (conversation.optString("status")) {
            case "closed" -> statusLabel = "Закрыт";
            case "spam" -> statusLabel = "Спам";
            case "waiting_customer" -> statusLabel = "Ожидает клиента";
            default -> statusLabel = "В работе";
        }
        // The channel part uses channelName, so an unknown channel code appears as its raw text.
        statusView.setText(channelName() + " · " + statusLabel);
    }

public final void updateHeader() {
        // Sets the name and the channel and status line through updateTitle.
        updateTitle();
    }
}
