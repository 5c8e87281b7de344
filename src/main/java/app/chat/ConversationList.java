/*
 * Holds the state of the conversation list screen: current filters, page limit, loaded
 * conversations, their lookup map and adapter, and the loading flags. loadConversations turns the
 * filters into an /api/conversations query path and runs it through the activity. It passes a
 * ReopenTask as the work, a DialogUpdateHandler for success and a ConversationErrorHandler for
 * failure. Both handlers receive the generation read when the request started, so they can ignore
 * replies to older requests.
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

public final class ConversationList {
    public final MainActivity activity;
    public TextView titleView;
    public TextView statusView;
    public MaterialButton moreButton;
    public RecyclerView recyclerView;
    public LinearLayout toolbar;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList conversations = new ArrayList();
    public final LinkedHashMap conversationsById = new LinkedHashMap();
    public final ConversationAdapter adapter = new ConversationAdapter(this);
    public String queue = "active";
    public String channel = "all";
    public String search = "";
    public String group = "all";
    public String readFilter = "all";
    /**
     * Changed by ConversationActionRunnable in steps of 50, up to a cap of 500.
     */
    public int pageLimit = 50;
    /**
     * Read at the start of each request and compared by the handlers to drop replies that are no
     * longer current.
     */
    public int requestGeneration = 0;
    /**
     * hasMore and loading together gate loadConversations: a request starts only when hasMore is
     * true and loading is false.
     */
    public boolean hasMore = true;
    public boolean loading = false;
    public final ImageLoader loader;

    public ConversationList(MainActivity activity) {
        this.activity = activity;
        this.loader = new ImageLoader(activity, new FlagSupplier(1, this));
    }

    public final void loadConversations(boolean append) {
        StringBuilder sb = new StringBuilder();
        // Only search and group go through Uri.encode; readFilter and pageLimit are added as they
        // are, and queue and channel go into the path unencoded.
        sb.append(Uri.encode(this.search));
        sb.append("&group=");
        sb.append(Uri.encode(this.group));
        sb.append("&read=");
        sb.append(this.readFilter);
        sb.append("&limit=");
        sb.append(this.pageLimit);
        // The check comes after the query text is built, so a blocked call just discards that
        // text.
        if (!this.hasMore || this.loading) {
            return;
        }
        this.loading = true;
        // The generation is read after loading is set and goes to both handlers.
        final int myGeneration = this.requestGeneration;
        String path = "/api/conversations?queue=" + this.queue + "&channel=" + this.channel + "&q=" + sb.toString();
        // append reaches only the error handler, where it decides whether the error is shown; the
        // success handler gets the generation and the constant 1.
        this.activity.runAsyncWithHandlers(new ReopenTask(1, this, path), new DialogUpdateHandler(this, myGeneration, 1), new ConversationErrorHandler(this, myGeneration, append));
    }
}
