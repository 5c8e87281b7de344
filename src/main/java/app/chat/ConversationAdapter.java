/*
 * Turns the controller's items list of conversation JSON objects into rows built in code. Each row
 * is an empty padded vertical layout that is rebuilt from scratch on every bind, so it never keeps
 * views from an earlier item. Only the avatar frame is tracked between binds, so its entry in the
 * shared ImageLoader can be released when the row is rebound or let go.
 */
package app.chat;

import android.view.Gravity;
import android.graphics.Typeface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

public final class ConversationAdapter extends RecyclerView.Adapter<ConversationViewHolder> {
    public final ConversationsController controller;

    @Override
    public final ConversationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LinearLayout linearLayout = UiUtils.createVerticalLayout(this.controller.activity);
        UiUtils.setPaddingDp(linearLayout, 16);
        linearLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ConversationViewHolder(linearLayout);
    }

    @Override
    public final void onViewRecycled(ConversationViewHolder holder) {
        FrameLayout frameLayout = holder.avatarContainer;
        if (frameLayout != null) {
            this.controller.loader.release(frameLayout);
            holder.avatarContainer = null;
        }
    }

    @Override
    public final int getItemCount() {
        return this.controller.items.size();
    }

    @Override
    public final void onBindViewHolder(ConversationViewHolder holder, int position) {
        JSONObject item = (JSONObject)controller.items.get(position);
        // a reply is needed when an inbound message arrived after the last handled one
        boolean needsReply = item.optLong("lastInboundSeq") > item.optLong("handledThroughSeq");
        ImageLoader loader = controller.loader;
        // The earlier item's avatar frame is released from the loader before the row's views are
        // removed and a new frame takes its place.
        if (holder.avatarContainer != null) {
            loader.release(holder.avatarContainer);
        }
        LinearLayout rowLayout = holder.rowLayout;
        rowLayout.removeAllViews();
        // Example: lastInboundSeq 12 and handledThroughSeq 10 mark the row as needing a reply and
        // tint it with highlightColor. Missing fields read as 0, so such a row gets -1, which is
        // opaque white as a color int.
        rowLayout.setBackgroundColor(needsReply ? UiUtils.CHIP_BG : -1);
        MainActivity mainActivity = controller.activity;
        LinearLayout header = UiUtils.createRow(mainActivity);
        String avatarFileId = UiUtils.optText("avatarFileId", item);
        String name = item.optString("name", "\u041a\u043b\u0438\u0435\u043d\u0442");
        MainActivity loaderActivity = loader.activity;
        int size = UiUtils.dp(loaderActivity, 42);
        FrameLayout frameLayout = new FrameLayout(loaderActivity);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        frameLayout.setBackground(UiUtils.roundedBox(Color.rgb(234, 224, 251), size / 2, 0, 0));
        frameLayout.setClipToOutline(true);
        ImageView imageView = new ImageView(loaderActivity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // initials: first letter of up to two words of the name
        StringBuilder stringBuilder = new StringBuilder();
        // Example: "green river valley" gives "g", then "gr", stops at two code points and
        // upper-cases to "GR". offsetByCodePoints keeps a surrogate pair whole. A blank name
        // yields no letters and falls back to a placeholder symbol.
        for (String word : name.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            stringBuilder.append(word.substring(0, word.offsetByCodePoints(0, 1)));
            if (stringBuilder.codePointCount(0, stringBuilder.length()) < 2) continue;
            break;
        }
        String initials = stringBuilder.length() == 0 ? "\u2022" : stringBuilder.toString().toUpperCase(Locale.getDefault());
        TextView initialsView = UiUtils.createText(loaderActivity, initials, Math.max(13, 14), UiUtils.ACCENT);
        initialsView.setGravity(Gravity.CENTER);
        frameLayout.addView(initialsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the avatar; the row's
        // content description covers it instead.
        frameLayout.setImportantForAccessibility(2);
        // With a file id, an ImageSlot is registered with the loader and a pre-draw listener
        // is attached to the frame. Without one, the initials stay as the avatar.
        if (avatarFileId != null && !avatarFileId.isEmpty()) {
            ImageSlot avatarLoadRequest = new ImageSlot(avatarFileId, "avatar.jpg", frameLayout, imageView, initialsView);
            avatarLoadRequest.loaded = true;
            loader.pending.add(avatarLoadRequest);
            avatarLoadRequest.predrawListener = new PreDrawImageListener(loader, frameLayout, avatarLoadRequest);
            frameLayout.getViewTreeObserver().addOnPreDrawListener(avatarLoadRequest.predrawListener);
        }
        holder.avatarContainer = frameLayout;
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(UiUtils.dp(mainActivity, 42), UiUtils.dp(mainActivity, 42));
        params.setMarginEnd(UiUtils.dp(mainActivity, 10));
        header.addView(holder.avatarContainer, params);
        TextView nameView = UiUtils.createText(mainActivity, item.optString("name", "\u041a\u043b\u0438\u0435\u043d\u0442"), 18, UiUtils.TEXT_DARK);
        nameView.setTypeface(null, Typeface.BOLD);
        UiUtils.addStretched(header, nameView);
        header.addView(UiUtils.createText(mainActivity, UiUtils.formatDate(item.optLong("updatedAt")), 11, UiUtils.TEXT_HINT));
        rowLayout.addView(header);
        UiUtils.addSpacer(rowLayout, 7);
        // The preview falls back from lastMessage to historyPreview to a fixed label, and gets a
        // prefix when lastDirection is "outbound".
        String preview = UiUtils.optText("lastMessage", item);
        if (preview.isEmpty()) {
            preview = UiUtils.optText("historyPreview", item);
        }
        if (preview.isEmpty()) {
            preview = "\u0412\u043b\u043e\u0436\u0435\u043d\u0438\u0435";
        }
        if ("outbound".equals(item.optString("lastDirection"))) {
            preview = "\u0412\u044b: " + preview;
        }
        TextView previewView = UiUtils.createText(mainActivity, preview, 15, UiUtils.TEXT_HINT);
        previewView.setMaxLines(2);
        previewView.setEllipsize(TextUtils.TruncateAt.END);
        rowLayout.addView(previewView);
        UiUtils.addSpacer(rowLayout, 8);
        StringBuilder stringBuilder2 = new StringBuilder().append(UiUtils.platformLabel(item.optString("channel"))).append(" \u00b7 ");
        String statusText;
        // needsReply overrides the stored status. Otherwise "closed", "spam" and
        // "waiting_customer" get their own labels, and any other value, including a missing one,
        // gets the default label.
        if (needsReply) {
            statusText = "\u041d\u0443\u0436\u0435\u043d \u043e\u0442\u0432\u0435\u0442";
        } else {
            switch (item.optString("status")) {
                case "closed":
                    statusText = "\u0412\u043e\u043f\u0440\u043e\u0441 \u0440\u0435\u0448\u0451\u043d";
                    break;
                case "spam":
                    statusText = "\u0421\u043f\u0430\u043c";
                    break;
                case "waiting_customer":
                    statusText = "\u0416\u0434\u0451\u043c \u043a\u043b\u0438\u0435\u043d\u0442\u0430";
                    break;
                default:
                    statusText = "\u0412 \u0440\u0430\u0431\u043e\u0442\u0435";
                    break;
            }
        }
        rowLayout.addView(UiUtils.createText(mainActivity, stringBuilder2.append(statusText).toString(), 13, needsReply ? UiUtils.ACCENT : UiUtils.TEXT_HINT));
        rowLayout.setOnClickListener(new ItemClickListener(this, item, 0));
        // Combines the name, the final prefixed preview and, when needed, the reply label, so a
        // screen reader reads the whole row as one phrase.
        rowLayout.setContentDescription(new StringBuilder().append(item.optString("name")).append(". ").append(preview).append(needsReply ? ". \u041d\u0443\u0436\u0435\u043d \u043e\u0442\u0432\u0435\u0442" : "").toString());
        rowLayout.setFocusable(true);
    }

    public ConversationAdapter(ConversationsController controller) {
        this.controller = controller;
    }
}
