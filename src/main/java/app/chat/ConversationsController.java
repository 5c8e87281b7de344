/*
 * Keeps the state of the conversation list (filters, page size, loaded items and request
 * bookkeeping) and starts loads. loadConversations builds the query from the filters, runs it
 * through the activity, and hands the outcome to success and error handlers tied to the current
 * requestSeq. Code that changes the filters bumps requestSeq and clears loading before calling it,
 * so a late error from an older request is dropped.
 */
package app.chat;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.calvinor.app.MainActivity;

public final class ConversationsController {
    public final ImageLoader loader;
    public LinearLayout rootView;
    public TextView titleView;
    public TextView statusView;
    public RecyclerView listView;
    public MaterialButton loadMoreButton;
    public final MainActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList items = new ArrayList();
    public final LinkedHashMap channelButtons = new LinkedHashMap();
    public String queue = "active";
    public String channel = "all";
    public String searchText = "";
    public String group = "all";
    public String readFilter = "all";
    public int pageSize = 50;
    public int requestSeq = 0;
    public boolean hasMore = true;
    public boolean loading = false;
    public final ConversationAdapter adapter = new ConversationAdapter(this);

    public final void loadConversations(boolean bl) {
        // A load is skipped while another is running or once hasMore is false.
        if (!this.hasMore || this.loading) return;
        this.loading = true;
        // The id is captured now so the handlers can compare it with requestSeq when the result
        // arrives.
        int requestId = this.requestSeq;
        final ConversationsController conversationsController = this;
        // queue, channel and readFilter are inserted as they are, while searchText and group go
        // through Uri.encode. Example: queue "active", channel "all", search "a b", group "all",
        // read "all" and page size 50 give
        // "/api/conversations?queue=active&channel=all&q=a%20b&group=all&read=all&limit=50".
        final String path = "/api/conversations?queue=" + this.queue + "&channel=" + this.channel + "&q=" + Uri.encode(this.searchText) + "&group=" + Uri.encode(this.group) + "&read=" + this.readFilter + "&limit=" + this.pageSize;
        BackgroundCallable backgroundTask = new BackgroundCallable(1, conversationsController, path);
        DialogListConsumer uiSuccessHandler = new DialogListConsumer(conversationsController, requestId, 1);
        LoadErrorHandler uiErrorHandler = new LoadErrorHandler(conversationsController, requestId, bl);
        conversationsController.activity.runAsyncWithErrorHandler(backgroundTask, uiSuccessHandler, uiErrorHandler);
    }

    public final void load(boolean bl) {
        loadConversations(bl);
    }

    public ConversationsController(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.loader = new ImageLoader(mainActivity, new FlagSupplier(1, this));
    }
}
