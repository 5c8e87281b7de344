/*
 * Runs the whole app inside one activity. It builds each screen in code: `rootLayout` is emptied,
 * and an error line, a fresh `contentLayout` and, if needed, a tab bar are added back.
 * `switchScreen` is the single entry point for this. It first calls `tearDownScreen`, which stops
 * the previous screen's controller and bumps `navigationToken`. Navigation targets from intents,
 * deep links or saved state are stored as pending ids, and `restoreScreen` turns them into one
 * concrete screen. Background calls go through `runAsyncWithErrorHandler`, which passes the
 * current token and identity key along with each task. `showError` and `clearSession` handle a
 * lost session by returning to login and wiping local drafts, grants and cached files.
 */
package ru.calvinor.app;

import app.tasks.MultiTaskRunnable;

import callbacks.DispatchRunnable;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.net.retry.ActionCallback;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.chat.ApiClient;
import app.chat.ActionClickListener;
import app.chat.SubscribeTask;
import app.chat.NativePushRegistrar;
import app.chat.SessionStore;
import app.chat.UiUtils;
import app.chat.SearchTextWatcher;
import app.chat.ConversationScreen;
import app.chat.ConversationFilterRunnable;
import app.chat.ConversationsController;
import app.chat.ChatTask;
import app.chat.TicketActions;
import app.chat.ChatRoom;
import app.chat.MainActivityCallback;
import app.chat.ApiCallTask;
import app.chat.ChatResultConsumer;
import app.chat.MainThreadTask;
import app.chat.PushErrorConsumer;
import app.chat.PasswordChangeClickListener;
import app.chat.PushStatusConsumer;
import app.chat.LoginClickListener;
import app.chat.ChatEventConsumer;
import app.chat.ResultDeliveryTask;
import app.chat.ResponseConsumer;
import app.chat.MainActionRunnable;
import app.chat.ApiException;
import app.chat.BackNavigationCallback;
import app.background.CommandRunner;

import androidx.appcompat.widget.AppCompatEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * Created first thing in `onCreate`. Its `sessionStore` decides between the loading and login
     * screens, and `showError` clears that store on an authentication failure.
     */
    public ApiClient authController;
    /**
     * Three worker threads shared by every screen. They are shut down in `onDestroy`, and after
     * that `runAsyncWithErrorHandler` drops new tasks without running them.
     */
    public final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(3);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LinearLayout rootLayout;
    public LinearLayout contentLayout;
    public LinearLayout tabBar;
    public TextView errorView;
    /**
     * Name of the visible screen, such as "inbox", "team", "profile", "conversation:" plus an id,
     * or "room:" plus an id. `onSaveInstanceState` cuts the id back out of the prefixed forms.
     */
    public String currentScreen = "";
    /**
     * Pending targets set by `parseIntent` or by restored instance state. `restoreScreen` consumes
     * each one once, clearing it before it opens the screen.
     */
    public String pendingConversationId = "";
    public String pendingRoomId = "";
    public String pendingScreen = "";
    /**
     * Incremented on every teardown. It is volatile so that a new value written on the main thread
     * is seen by any thread that compares it with a copy taken earlier.
     */
    public volatile int navigationToken = 0;
    public ConversationsController inboxScreen;
    public ChatRoom roomScreen;
    public ConversationScreen conversationScreen;
    /**
     * Set to null on every teardown and in `clearSession`, so it never outlives the screen or
     * session that stored it.
     */
    public ChatEventConsumer pendingRequest;
    public Uri pendingUri;
    public ActivityResultLauncher<String[]> openDocumentsLauncher;
    public ActivityResultLauncher<Uri> takePictureLauncher;
    public ActivityResultLauncher<String> notificationPermissionLauncher;

    /**
     * True only between `onResume` and `onPause`.
     */
    public boolean isResumed = false;
    /**
     * While this is true, `onNewIntent` records targets but does not navigate;
     * `onLoggedOutElsewhere` resets it to false.
     */
    public boolean isRedirecting = false;
    public long lastPollTime = 0;
    public JSONObject userData = new JSONObject();
    public int pickRequestToken = -1;
    public int permissionRequestToken = -1;
    public String pickRequestGeneration = "";
    public String permissionRequestGeneration = "";

    /**
     * Posted to `mainHandler` one second after each resume and removed on pause, so it only ever
     * runs while the activity is in the foreground.
     */
    public final DispatchRunnable pollRunnable = new DispatchRunnable(17, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Must be created before the session check below and before any screen, because every
        // screen reads the session through it.
        authController = new ApiClient(this);
        // Without a stored session, wipe any local state left from a previous login.
        if (!authController.sessionStore.loadSession().isValid()) clearSession();
        // The three result launchers are registered during `onCreate`. Each is routed to its own
        // `MainActivityCallback` index: 0, 1 and 2 in this order.
        openDocumentsLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new MainActivityCallback(this, 0));
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new MainActivityCallback(this, 1));
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityCallback(this, 2));

        // `rootLayout` stays the content view for the activity's lifetime; `switchScreen` only
        // swaps its children.
        rootLayout = UiUtils.createVerticalLayout(this);
        rootLayout.setBackgroundColor(UiUtils.SURFACE);
        setContentView(rootLayout);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // Intent targets are parsed first, so matching saved state below overwrites them. For
        // example, after a rotation the last opened room wins over the launch intent's
        // conversation.
        parseIntent(getIntent());
        // Saved ids are reused only when the saved member equals the current member. This keeps a
        // different account's conversation from reopening after the user switches accounts.
        if (savedInstanceState != null && Objects.equals(savedInstanceState.getString("member"), new SessionStore(this).memberId())) {
            pendingConversationId = savedInstanceState.getString("conversation", "");
            pendingRoomId = savedInstanceState.getString("room", "");
            pendingScreen = savedInstanceState.getString("screen", "");
        }

        getOnBackPressedDispatcher().addCallback(this, new BackNavigationCallback(this));
        // A signed-in identity goes to the loading screen, which fetches the workspace first.
        // Otherwise the login form opens with no error text.
        if (authController.sessionStore.loadSession().isValid()) {
            showLoadingScreen();
        } else {
            showLoginScreen("");
        }
    }

    @Override
    public final void onDestroy() {
        // Tears down the current controller before the executor stops, so its draft is saved and
        // its polling and requests are cancelled first.
        tearDownScreen();
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The member id is stored so `onCreate` can reject this state if a different account is
        // signed in when it is restored.
        outState.putString("member", new SessionStore(this).memberId());
        // Loading and authentication screens keep the pending navigation targets instead.
        boolean keepPending = "loading".equals(currentScreen) || "login".equals(currentScreen) || "password".equals(currentScreen);
        // On a screen like "conversation:42", `substring(13)` drops the 13-character prefix
        // "conversation:" and saves "42". "room:7" likewise yields "7" after `substring(5)`. Any
        // other screen saves an empty string.
        outState.putString("conversation", keepPending ? pendingConversationId
                : currentScreen.startsWith("conversation:") ? currentScreen.substring(13) : "");
        outState.putString("room", keepPending ? pendingRoomId
                : currentScreen.startsWith("room:") ? currentScreen.substring(5) : "");
        // On loading and auth screens the pending screen is saved rather than the transient screen
        // name. A restore then still lands on the intended destination.
        outState.putString("screen", keepPending ? pendingScreen : currentScreen);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        parseIntent(intent);
        // Navigates at once only when no redirect is in progress, the user is signed in and
        // `userData` already holds "user". Otherwise the parsed targets stay pending.
        if (!isRedirecting && authController.sessionStore.loadSession().isValid() && userData.has("user")) {
            restoreScreen();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        isResumed = true;
        // Removing before posting keeps at most one pending poll, even if `onResume` fires
        // repeatedly without a pause in between.
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.postDelayed(pollRunnable, 1000L);
    }

    @Override
    public final void onPause() {
        isResumed = false;
        mainHandler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    public final void showLoadingScreen() {
        // The loading screen has no tab bar. Its text stays until the async call below completes
        // and one of its two consumers takes over.
        switchScreen("loading", false);
        UiUtils.setPaddingDp(contentLayout, 24);
        contentLayout.addView(
                UiUtils.createText(this, "Загружаем рабочее пространство…", 18, UiUtils.TEXT_DARK)
        );

        // Uses its own error consumer instead of the default one in `runAsync`, so a failed
        // workspace load is handled differently from ordinary screen errors.
        runAsyncWithErrorHandler(
                new ApiCallTask(this, 2),
                new ChatResultConsumer(this, 2),
                new ChatResultConsumer(this, 3)
        );
    }

    public final void showLoginScreen(String errorMessage) {
        // Login never shows the tab bar. Switching also bumps the navigation token, which stales
        // any request started by the previous screen.
        switchScreen("login", false);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = UiUtils.createVerticalLayout(this);
        UiUtils.setPaddingDp(layout, 24);
        scrollView.setFillViewport(true);
        scrollView.addView(layout);
        contentLayout.addView(scrollView);

        UiUtils.addSpacer(layout, 40);
        layout.addView(UiUtils.createHeading(this, "Ответ есть"));
        layout.addView(
                UiUtils.createText(this, "Рабочее место вашей команды", 17, UiUtils.TEXT_HINT)
        );
        UiUtils.addSpacer(layout, 28);

        // An empty message means a plain login. `showError` and `onLoggedOutElsewhere` pass a
        // reason that appears above the inputs.
        if (!errorMessage.isEmpty()) {
            layout.addView(UiUtils.createText(this, errorMessage, 15, UiUtils.ERROR_RED));
        }

        // The autofill hints are set only on API 26 (Android O) and newer, because
        // `setAutofillHints` does not exist on older versions.
        AppCompatEditText emailInput = UiUtils.createInput(this, "Рабочая почта", false);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setSingleLine(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) emailInput.setAutofillHints("username");
        emailInput.setTag("login-email");
        layout.addView(emailInput);
        UiUtils.addSpacer(layout, 12);

        AppCompatEditText passwordInput = UiUtils.createInput(this, "Пароль", true);
        passwordInput.setSingleLine(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) passwordInput.setAutofillHints("password");
        passwordInput.setTag("login-password");
        layout.addView(passwordInput);
        UiUtils.addSpacer(layout, 12);

        // The two-factor field starts hidden. It is passed to `LoginClickListener` together with
        // the other inputs and the button.
        AppCompatEditText twoFactorInput = UiUtils.createInput(this, "Код двухэтапной проверки", false);
        twoFactorInput.setSingleLine(true);
        twoFactorInput.setVisibility(View.GONE);
        layout.addView(twoFactorInput);
        TextView rememberHint = UiUtils.createText(this, "Вход сохраняется на 90 дней. Пароль на телефоне не хранится.", 14, UiUtils.TEXT_HINT);
        UiUtils.addSpacer(layout, 12);
        layout.addView(rememberHint);

        MaterialButton loginButton = UiUtils.createButton(
                this,
                "Войти",
                new ActionCallback(2)
        );
        loginButton.setTag("login-submit");
        // The click listener set here replaces whatever handling `createButton` attached through
        // its `ActionCallback` argument.
        loginButton.setOnClickListener(new LoginClickListener(
                this, emailInput, passwordInput, rememberHint, twoFactorInput, loginButton
        ));
        layout.addView(loginButton);

        layout.addView(UiUtils.createAccentButton(
                this, "Восстановить доступ", new MainActionRunnable(this, 8)
        ));
    }

    public final void addTabButton(String label, Runnable action) {
        MaterialButton button = UiUtils.createAccentButton(this, label, action);
        button.setTextSize(12);
        button.setPadding(0, 0, 0, 0);
        // Width 0 with weight 1 gives the four tabs equal shares of the row, each 56 dp high.
        tabBar.addView(button, new LinearLayout.LayoutParams(0, UiUtils.dp(this, 56), 1));
    }

    public final void openInbox() {
        hideKeyboard();
        // The inbox is a top-level screen, so it gets the tab bar.
        switchScreen("inbox", true);
        ConversationsController controller = new ConversationsController(this);
        // Assigned before the views are built, so the next `tearDownScreen` can find and stop this
        // controller.
        inboxScreen = controller;

        {
            MainActivity activity = controller.activity;
            controller.rootView = UiUtils.createVerticalLayout(activity);
            LinearLayout toolbar = UiUtils.createRow(activity);
            UiUtils.setPaddingDp(toolbar, 16);
            controller.titleView = UiUtils.createHeading(activity, "Диалоги");
            UiUtils.addStretched(toolbar, controller.titleView);
            toolbar.addView(UiUtils.createAccentButton(activity, "Фильтры", new ConversationFilterRunnable(controller, 0)));
            controller.rootView.addView(toolbar);
            LinearLayout searchRow = UiUtils.createRow(activity);
            UiUtils.setPaddingDp(searchRow, 12);
            AppCompatEditText search = UiUtils.createInput(activity, "Имя, телефон или сообщение", false);
            search.setSingleLine(true);
            search.setTag("conversation-search");
            UiUtils.addStretched(searchRow, search);
            searchRow.addView(UiUtils.createAccentButton(activity, "↻", new ConversationFilterRunnable(controller, 1)));
            controller.rootView.addView(searchRow);
            search.addTextChangedListener(new SearchTextWatcher(1, controller));
            HorizontalScrollView scrollView = new HorizontalScrollView(activity);
            scrollView.setHorizontalScrollBarEnabled(false);
            LinearLayout channels = UiUtils.createRow(activity);
            // Each pair is a channel key and its short label. The key is also the map key in
            // `channelButtons` and the argument passed to `describeChannel`.
            String[][] values = {{"all", "Все"}, {"website", "Сайт"}, {"telegram", "TG"}, {"vk", "ВК"}, {"max", "MAX"}, {"avito", "Авито"}};
            for (String[] channelItem : values) {
                MaterialButton button = UiUtils.createAccentButton(activity, channelItem[1], new MultiTaskRunnable(14, controller, channelItem));
                // "all" gets a fixed accessibility description, while real channels take theirs
                // from `describeChannel`. For example, "vk" is described by
                // `describeChannel("vk")` and not by its label.
                button.setContentDescription(channelItem[0].equals("all") ? "Все каналы" : UiUtils.platformLabel(channelItem[0]));
                channels.addView(button);
                controller.channelButtons.put(channelItem[0], button);
            }
            scrollView.addView(channels);
            controller.rootView.addView(scrollView);
            controller.statusView = UiUtils.createText(activity, "Загружаем диалоги…", 16, UiUtils.TEXT_HINT);
            UiUtils.setPaddingDp(controller.statusView, 24);
            controller.rootView.addView(controller.statusView);
            controller.listView = new RecyclerView(activity, null);
            controller.listView.setLayoutManager(new LinearLayoutManager(activity));
            // With no item animator, list updates are applied immediately without change
            // animations.
            controller.listView.setItemAnimator(null);
            controller.listView.setAdapter(controller.adapter);
            // Height 0 with weight 1 lets the list take all vertical space left after the toolbar,
            // search row, channel strip and status text.
            controller.rootView.addView(controller.listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            controller.loadMoreButton = UiUtils.createAccentButton(activity, "Загрузить ещё", new ConversationFilterRunnable(controller, 2));
            // Hidden at first. DialogListConsumer shows it when the page has a next cursor.
            controller.loadMoreButton.setVisibility(View.GONE);
            controller.rootView.addView(controller.loadMoreButton);
        }
        contentLayout.addView(
                controller.rootView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // A first page is requested with `true` only if the controller is not already loading,
        // which avoids a duplicate request.
        if (!inboxScreen.loading) inboxScreen.loadConversations(true);
    }

    public final void openConversation(String dialogId) {
        hideKeyboard();
        // A conversation is a full-screen detail view with no tab bar. The back button in its
        // header returns through `MainActionRunnable` index 0, the same action as the "Диалоги"
        // tab.
        switchScreen("conversation:" + dialogId, false);
        ConversationScreen controller = new ConversationScreen(this, dialogId);
        conversationScreen = controller;
        {
            MainActivity activity = controller.activity;
            controller.rootView = UiUtils.createVerticalLayout(activity);
            controller.rootView.setBackgroundColor(UiUtils.SURFACE);
            LinearLayout header = UiUtils.createRow(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(UiUtils.dp(activity, 8), UiUtils.dp(activity, 6), UiUtils.dp(activity, 8), UiUtils.dp(activity, 6));
            header.setBackgroundColor(Color.WHITE);
            MaterialButton backButton = controller.createIconButton("‹", new MainActionRunnable(activity, 0));
            backButton.setTextSize(30);
            backButton.setContentDescription("Назад к диалогам");
            header.addView(backButton, new LinearLayout.LayoutParams(UiUtils.dp(activity, 48), UiUtils.dp(activity, 52)));
            LinearLayout titleBlock = UiUtils.createVerticalLayout(activity);
            controller.titleView = UiUtils.createText(activity, "Диалог", 18, UiUtils.TEXT_DARK);
            controller.titleView.setTypeface(null, Typeface.BOLD);
            controller.titleView.setMaxLines(1);
            controller.statusView = UiUtils.createText(activity, "Загрузка переписки…", 12, UiUtils.TEXT_HINT);
            controller.statusView.setTag("conversation-status");
            titleBlock.addView(controller.titleView);
            titleBlock.addView(controller.statusView);
            titleBlock.setContentDescription("Открыть карточку клиента");
            titleBlock.setOnClickListener(new ActionClickListener(controller, 0));
            header.addView(titleBlock, new LinearLayout.LayoutParams(0, UiUtils.dp(activity, 52), 1));
            View menuButton = controller.createIconButton("⋯", new TicketActions(controller, 13));
            menuButton.setContentDescription("Действия с диалогом");
            header.addView(menuButton, new LinearLayout.LayoutParams(UiUtils.dp(activity, 48), UiUtils.dp(activity, 48)));
            controller.rootView.addView(header);
            // The feedback line stays hidden until the controller has something to show, and it is
            // clickable through `ActionClickListener` index 1.
            controller.feedbackView = UiUtils.createText(activity, "", 12, UiUtils.TEXT_HINT);
            controller.feedbackView.setTag("conversation-feedback");
            controller.feedbackView.setPadding(UiUtils.dp(activity, 16), UiUtils.dp(activity, 6), UiUtils.dp(activity, 16), UiUtils.dp(activity, 6));
            controller.feedbackView.setVisibility(View.GONE);
            controller.feedbackView.setOnClickListener(new ActionClickListener(controller, 1));
            controller.rootView.addView(controller.feedbackView);
            controller.actionsPanel = UiUtils.createVerticalLayout(activity);
            controller.rootView.addView(controller.actionsPanel);
            controller.scrollView = new ScrollView(activity);
            controller.scrollView.setFillViewport(true);
            controller.scrollView.setClipToPadding(false);
            controller.messageList = UiUtils.createVerticalLayout(activity);
            controller.messageList.setTag("conversation-timeline");
            controller.messageList.setPadding(UiUtils.dp(activity, 12), UiUtils.dp(activity, 10), UiUtils.dp(activity, 12), UiUtils.dp(activity, 10));
            // Blocking descendant focus means no message view inside the timeline can take focus.
            controller.messageList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            controller.scrollView.addView(controller.messageList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            controller.rootView.addView(controller.scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            controller.composerPanel = UiUtils.createVerticalLayout(activity);
            controller.composerPanel.setPadding(UiUtils.dp(activity, 12), UiUtils.dp(activity, 6), UiUtils.dp(activity, 12), UiUtils.dp(activity, 10));
            controller.composerPanel.setBackgroundColor(Color.WHITE);
            LinearLayout modeRow = UiUtils.createRow(activity);
            modeRow.setGravity(Gravity.CENTER_VERTICAL);
            // The mode label and the mode button text are chosen from `noteMode` at build time.
            // Later mode toggles go through `TicketActions` index 9.
            controller.noteHint = UiUtils.createText(activity,
                    controller.noteMode ? "Внутренняя заметка · видна команде" : "Ответ клиенту",
                    12, UiUtils.TEXT_HINT);
            modeRow.addView(controller.noteHint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            controller.noteButton = controller.createIconButton(controller.noteMode ? "Ответ" : "Заметка", new TicketActions(controller, 9));
            controller.noteButton.setTextSize(12);
            modeRow.addView(controller.noteButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiUtils.dp(activity, 44)));
            controller.composerPanel.addView(modeRow);
            controller.quoteContainer = UiUtils.createVerticalLayout(activity);
            controller.composerPanel.addView(controller.quoteContainer);
            controller.attachmentList = UiUtils.createVerticalLayout(activity);
            controller.composerPanel.addView(controller.attachmentList);
            LinearLayout inputRow = UiUtils.createRow(activity);
            inputRow.setBaselineAligned(false);
            inputRow.setGravity(Gravity.BOTTOM);
            controller.attachButton = controller.createIconButton("＋", new TicketActions(controller, 10));
            controller.attachButton.setContentDescription("Прикрепить фото или документ");
            inputRow.addView(controller.attachButton, new LinearLayout.LayoutParams(UiUtils.dp(activity, 44), UiUtils.dp(activity, 48)));
            controller.composerField = UiUtils.createInput(activity, "Напишите сообщение…", false);
            controller.composerField.setTag("conversation-composer");
            controller.composerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            controller.composerField.setSingleLine(false);
            controller.composerField.setMinLines(1);
            controller.composerField.setMaxLines(5);
            controller.composerField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_NONE);
            controller.composerField.setGravity(Gravity.TOP | Gravity.START);
            controller.composerField.setTextSize(16);
            controller.composerField.setPadding(UiUtils.dp(activity, 12), UiUtils.dp(activity, 12), UiUtils.dp(activity, 12), UiUtils.dp(activity, 12));
            // The composer gets a rounded background made from a light fill, a 14 radius and the
            // shared outline color.
            controller.composerField.setBackground(controller.roundedBackground(Color.rgb(246, 244, 251), 14, UiUtils.BORDER));
            SharedPreferences prefs = controller.prefs;
            // Restores the draft saved under `draftKey()`. `tearDownScreen` writes it back from
            // this field when the screen closes.
            controller.composerField.setText(prefs.getString(controller.draftKey(), ""));
            String conversationKey = controller.draftKey;
            // Restore the saved attachments and quoted message of this conversation.
            try {
                // Saved attachments live under the draft key plus "files" as a JSON array.
                // Entries that are not objects are skipped. A malformed array stops the loop,
                // keeping any files added before the failure.
                JSONArray files = new JSONArray(prefs.getString(conversationKey + "files", "[]"));
                for (int index = 0; index < files.length(); index++) {
                    if (files.optJSONObject(index) != null) {
                        controller.attachments.add(files.getJSONObject(index));
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                String quote = prefs.getString(conversationKey + "quote", "");
                // A saved quote is restored only outside note mode. An empty string or malformed
                // JSON leaves `quote` unset.
                if (!quote.isEmpty() && !controller.noteMode) {
                    controller.quote = new JSONObject(quote);
                }
            } catch (Exception ignored) {
            }
            // Places the cursor after the restored draft, so typing continues at its end.
            controller.composerField.setSelection(controller.composerField.length());
            // The watcher is attached only after `setText`, so restoring the draft does not
            // trigger it.
            controller.composerField.addTextChangedListener(new SearchTextWatcher(0, controller));
            inputRow.addView(controller.composerField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            controller.sendButton = UiUtils.createButton(activity, "↑", new TicketActions(controller, 11));
            controller.sendButton.setTag("conversation-send");
            controller.sendButton.setTextSize(23);
            controller.sendButton.setContentDescription("Отправить сообщение");
            ViewGroup.MarginLayoutParams sendParams = new LinearLayout.LayoutParams(UiUtils.dp(activity, 52), UiUtils.dp(activity, 48));
            sendParams.setMargins(UiUtils.dp(activity, 6), 0, 0, 0);
            inputRow.addView(controller.sendButton, sendParams);
            controller.composerPanel.addView(inputRow);
            controller.rootView.addView(controller.composerPanel);
            // Renders the quote and attachment previews from the state restored above, before the
            // layout is attached.
            controller.renderQuote();
            controller.renderAttachments();
            controller.startPolling();
        }
        contentLayout.addView(
                controller.rootView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        conversationScreen.startPolling();
    }

    public final void openRoom(String roomId) {
        hideKeyboard();
        // An empty room id means the team list: screen "team" with the tab bar. A non-empty id
        // gives "room:" plus the id with no tab bar.
        switchScreen(roomId.isEmpty() ? "team" : "room:" + roomId, roomId.isEmpty());
        ChatRoom controller = new ChatRoom(this, roomId);
        roomScreen = controller;
        {
            MainActivity activity = controller.activity;
            controller.headerLayout = UiUtils.createVerticalLayout(activity);
            LinearLayout toolbar = UiUtils.createRow(activity);
            UiUtils.setPaddingDp(toolbar, 12);
            // The back button and the composer are added only when `hasRoomId()` is true. The team
            // list gets a "+" action where a room shows "⋯".
            if (controller.hasRoomId()) {
                toolbar.addView(UiUtils.createAccentButton(activity, "‹", new ChatTask(controller, 2)));
            }
            controller.titleView = UiUtils.createHeading(activity, controller.hasRoomId() ? "Чат отдела" : "Команда");
            UiUtils.addStretched(toolbar, controller.titleView);
            toolbar.addView(UiUtils.createAccentButton(activity, controller.hasRoomId() ? "⋯" : "+", new ChatTask(controller, 3)));
            controller.headerLayout.addView(toolbar);
            controller.handoffsLayout = UiUtils.createVerticalLayout(activity);
            controller.headerLayout.addView(controller.handoffsLayout);
            controller.scrollView = new ScrollView(activity);
            controller.messagesLayout = UiUtils.createVerticalLayout(activity);
            UiUtils.setPaddingDp(controller.messagesLayout, 12);
            controller.scrollView.addView(controller.messagesLayout);
            controller.headerLayout.addView(controller.scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            if (controller.hasRoomId()) {
                LinearLayout composer = UiUtils.createVerticalLayout(activity);
                UiUtils.setPaddingDp(composer, 12);
                controller.messageField = UiUtils.createInput(activity, "Сообщение сотрудникам…", false);
                controller.messageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                controller.messageField.setMaxLines(5);
                // As in conversations, the draft is filled in before the watcher is added, so
                // restoring text does not trigger it.
                controller.messageField.setText(controller.prefs.getString(controller.draftKey(), ""));
                controller.messageField.addTextChangedListener(new SearchTextWatcher(2, controller));
                controller.messageField.setTag("internal-composer");
                composer.addView(controller.messageField);
                LinearLayout actions = UiUtils.createRow(activity);
                // "Скрыть клавиатуру" uses `MainActionRunnable` index 1.
                actions.addView(UiUtils.createAccentButton(activity, "Скрыть клавиатуру", new MainActionRunnable(activity, 1)));
                controller.sendButton = UiUtils.createButton(activity, "Отправить", new ChatTask(controller, 4));
                UiUtils.addStretched(actions, controller.sendButton);
                composer.addView(actions);
                controller.headerLayout.addView(composer);
            }
        }
        contentLayout.addView(
                controller.headerLayout,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // Loading starts only after the views are attached to `contentLayout`.
        roomScreen.loadMessages();
    }

    public final void showProfile() {
        switchScreen("profile", true);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = UiUtils.createVerticalLayout(this);
        UiUtils.setPaddingDp(layout, 20);
        scrollView.addView(layout);
        contentLayout.addView(scrollView);

        layout.addView(UiUtils.createHeading(this, "Профиль"));
        // `userData` may hold no "user" object, in which case null is passed to `readString` for
        // both email and name.
        JSONObject user = userData.optJSONObject("user");
        layout.addView(UiUtils.createText(this, UiUtils.optText("email", user), 15, UiUtils.TEXT_HINT));
        UiUtils.addSpacer(layout, 16);

        TextView nameInput = UiUtils.createInput(this, "Имя", false);
        nameInput.setText(UiUtils.optText("name", user));
        layout.addView(nameInput);
        layout.addView(UiUtils.createButton(
                this,
                "Сохранить имя",
                new MultiTaskRunnable(15, this, nameInput)
        ));

        UiUtils.addSpacer(layout, 16);
        layout.addView(UiUtils.createHeading(this, "Уведомления"));
        // Shows the locally known push status at once. The async call below then updates the same
        // `TextView` with the server's answer or an error through its two consumers.
        TextView pushStatus = UiUtils.createText(this, NativePushRegistrar.getStatusMessage(this), 15, UiUtils.TEXT_HINT);
        layout.addView(pushStatus);
        runAsyncWithErrorHandler(
                new ApiCallTask(this, 4),
                new ChatResultConsumer(pushStatus, 8),
                new PushStatusConsumer(this, pushStatus, 2)
        );
        layout.addView(UiUtils.createButton(
                this,
                "Включить Push",
                new MainActionRunnable(this, 10)
        ));
        layout.addView(UiUtils.createAccentButton(
                this,
                "Звук и настройки Android",
                new MainActionRunnable(this, 11)
        ));
        // `MultiTaskRunnable` index 17 gets the status view, so disabling push can update it in place.
        layout.addView(UiUtils.createAccentButton(
                this,
                "Выключить Push на этом телефоне",
                new MultiTaskRunnable(17, this, pushStatus)
        ));
        layout.addView(UiUtils.createAccentButton(
                this,
                "Проверить уведомление",
                new MainActionRunnable(this, 12)
        ));
        layout.addView(UiUtils.createText(this, "Расписание и уведомления отделов берутся из настроек рабочего пространства.", 14, UiUtils.TEXT_HINT));

        UiUtils.addSpacer(layout, 18);
        layout.addView(UiUtils.createAccentButton(
                this,
                "Сменить пароль",
                new MainActionRunnable(this, 2)
        ));
        layout.addView(UiUtils.createAccentButton(
                this,
                "Активные входы",
                new MainActionRunnable(this, 3)
        ));
        layout.addView(UiUtils.createText(this, "Android · 2.0.1", 14, UiUtils.TEXT_HINT));
        layout.addView(UiUtils.createAccentButton(
                this,
                "Выйти",
                new MainActionRunnable(this, 7)
        ));
    }

    public final void showNotifications() {
        switchScreen("notifications", true);
        UiUtils.setPaddingDp(contentLayout, 16);
        contentLayout.addView(UiUtils.createHeading(this, "Уведомления"));

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = UiUtils.createVerticalLayout(this);
        scrollView.addView(layout);
        // Height 0 with weight 1 gives the scrollable list the space below the heading.
        contentLayout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Uses the default error consumer from `runAsync`. The response consumer fills `layout`.
        runAsync(
                new ApiCallTask(this, 0),
                new ResponseConsumer(4, this, layout)
        );
    }

    public final void showPasswordScreen(boolean forceChange) {
        // Shown without the tab bar, both for a forced change and for a voluntary one.
        switchScreen("password", false);
        UiUtils.setPaddingDp(contentLayout, 24);
        contentLayout.addView(UiUtils.createHeading(
                this,
                forceChange ? "Задайте постоянный пароль" : "Смена пароля"
        ));

        AppCompatEditText currentPassword = UiUtils.createInput(this, "Текущий пароль", true);
        // The hint states a minimum of 5 characters. Checking the length and the match with the
        // confirmation is left to `PasswordChangeClickListener`, which receives all three fields.
        AppCompatEditText newPassword = UiUtils.createInput(this, "Новый пароль — от 5 символов", true);
        AppCompatEditText confirmPassword = UiUtils.createInput(this, "Повторите новый пароль", true);
        contentLayout.addView(currentPassword);
        UiUtils.addSpacer(contentLayout, 10);
        contentLayout.addView(newPassword);
        UiUtils.addSpacer(contentLayout, 10);
        contentLayout.addView(confirmPassword);

        MaterialButton submitButton = UiUtils.createButton(
                this,
                "Сохранить пароль",
                new ActionCallback(2)
        );
        submitButton.setOnClickListener(new PasswordChangeClickListener(
                this, newPassword, confirmPassword, submitButton, currentPassword
        ));
        contentLayout.addView(submitButton);
        // A forced change has no cancel button, so the user cannot leave until the password is
        // changed or the session ends.
        if (!forceChange) {
            contentLayout.addView(UiUtils.createAccentButton(
                    this, "Отмена", new MainActionRunnable(this, 6)
            ));
        }
    }

    public final void switchScreen(String screenName, boolean withTabBar) {
        // Teardown must run first: it reads the old controllers and their fields before
        // `currentScreen` changes and the views are removed.
        tearDownScreen();
        currentScreen = screenName;
        rootLayout.removeAllViews();
        // A fresh hidden error line on every screen, so an error from the previous screen never
        // carries over. `showError` writes into it.
        errorView = UiUtils.createText(this, "", 13, UiUtils.ERROR_RED);
        errorView.setVisibility(View.GONE);
        UiUtils.setPaddingDp(errorView, 8);
        rootLayout.addView(errorView);
        contentLayout = UiUtils.createVerticalLayout(this);
        // Height 0 with weight 1 makes the content fill the space between the error line and the
        // optional tab bar.
        rootLayout.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (withTabBar) {
            tabBar = UiUtils.createRow(this);
            tabBar.setBackgroundColor(Color.WHITE);
            addTabButton("Диалоги", new MainActionRunnable(this, 0));
            addTabButton("Команда", new MainActionRunnable(this, 4));
            addTabButton("События", new MainActionRunnable(this, 5));
            addTabButton("Профиль", new MainActionRunnable(this, 6));
            rootLayout.addView(tabBar);
        } else {
            // Cleared so that no code keeps touching a tab bar that is no longer attached.
            tabBar = null;
        }
    }

    public final void hideKeyboard() {
        View focusedView = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focusedView != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            focusedView.clearFocus();
        }
    }

    public final void parseIntent(Intent intent) {
        Uri deepLink = intent.getData();
        String notifiedMember = intent.getStringExtra("memberId");
        String currentMember = new SessionStore(this).memberId();
        // A notification addressed to another member is ignored completely, and all earlier
        // pending targets stay as they were.
        if (notifiedMember != null && !notifiedMember.equals(currentMember)) return;
        // Any accepted intent cancels a previously pending screen name, so it points to a specific
        // dialog or room, or to the default inbox.
        pendingScreen = "";
        // Only an https link to the expected host with path "/panel" counts as a deep link.
        // Missing "dialog" or "room" parameters become empty strings.
        if (deepLink != null && "https".equals(deepLink.getScheme())
                && "workspace.example".equals(deepLink.getHost())
                && "/panel".equals(deepLink.getPath())) {
            pendingConversationId = Objects.toString(deepLink.getQueryParameter("dialog"), "");
            pendingRoomId = Objects.toString(deepLink.getQueryParameter("room"), "");
            return;
        }
        // Otherwise the ids come from extras. A missing extra becomes an empty string and so
        // clears the earlier pending id.
        pendingConversationId = Objects.toString(intent.getStringExtra("conversationId"), "");
        pendingRoomId = Objects.toString(intent.getStringExtra("roomId"), "");
    }

    public final void runAsync(Callable task, Consumer handler) {
        // The default error path is `ChatResultConsumer` index 1, used by screens that need no
        // special failure handling.
        runAsyncWithErrorHandler(task, handler, new ChatResultConsumer(this, 1));
    }

    public final void runAsyncWithErrorHandler(Callable task, Consumer handler, Consumer errorHandler) {
        // The token and the identity key are captured now, at submission time, before any later
        // screen switch or account change can alter them. Both go to `ResultDeliveryTask` along
        // with the task and its two consumers.
        int token = navigationToken;
        String owner = new SessionStore(this).loadSession().generation;
        // After `onDestroy` has shut the executor down, the task is dropped and neither consumer
        // is called.
        if (!backgroundExecutor.isShutdown()) {
            backgroundExecutor.execute(new ResultDeliveryTask(
                    this, token, owner, task, handler, errorHandler, 0
            ));
        }
    }

    public final void restoreScreen() {
        // Priority order: a pending room, then a pending conversation, then the saved screen name,
        // then the inbox. Each id is cleared before opening, so it is used only once.
        String screen = pendingScreen;
        pendingScreen = "";
        if (!pendingRoomId.isEmpty()) {
            String id = pendingRoomId;
            pendingRoomId = "";
            openRoom(id);
        } else if (!pendingConversationId.isEmpty()) {
            String id = pendingConversationId;
            pendingConversationId = "";
            openConversation(id);
        } else if ("team".equals(screen)) {
            // "team" reopens the team list through `openRoom` with an empty id, the same way the
            // tab does.
            openRoom("");
        } else if ("profile".equals(screen)) {
            showProfile();
        } else if ("notifications".equals(screen)) {
            showNotifications();
        } else {
            openInbox();
        }
    }

    public final void tearDownScreen() {
        // Bumping the token marks every callback that captured the old value as outdated.
        // `onLoggedOutElsewhere` shows this check.
        navigationToken++;
        pendingRequest = null;
        // The `destroyed` flag keeps a conversation that is already torn down from saving its
        // draft or cancelling twice.
        if (conversationScreen != null && !conversationScreen.destroyed) {
            if (conversationScreen.actionDialog != null) conversationScreen.actionDialog.dismiss();
            if (conversationScreen.customerDialog != null) conversationScreen.customerDialog.dismiss();
            if (conversationScreen.composerField != null) {
                // Saves the composer text under the conversation's draft key, so
                // `openConversation` can restore it next time.
                conversationScreen.prefs.edit().putString(conversationScreen.draftKey(), conversationScreen.composerField.getText().toString()).apply();
            }
            conversationScreen.cancelRequests();
            conversationScreen.destroyed = true;
            conversationScreen.requestCounter++;
            conversationScreen.renderer.shutdown();
        }
        // For the inbox, `hasMore` is cleared, the request sequence is advanced, its handler queue
        // is emptied and its loader is cancelled, so no page arrives after the switch.
        if (inboxScreen != null) {
            inboxScreen.hasMore = false;
            inboxScreen.requestSeq++;
            inboxScreen.handler.removeCallbacksAndMessages(null);
            inboxScreen.loader.shutdown();
        }
        if (roomScreen != null) {
            roomScreen.stopUpdates();
            roomScreen.active = false;
        }
        // All three references are cleared so the next screen starts with only its own controller.
        conversationScreen = null;
        inboxScreen = null;
        roomScreen = null;
    }

    public final void showError(Throwable throwable) {
        if (throwable instanceof ApiException) {
            ApiException apiError = (ApiException) throwable;
            int status = apiError.statusCode;
            String code = apiError.errorCode;
            // A 401 with either of these codes ends the session. The store, the expected member,
            // the attachment cache and `userData` are reset. Login is shown, and then
            // `clearSession` wipes local data. Any other 401 falls through to the message below.
            if (status == 401 && ("AUTH_REQUIRED".equals(code) || "AUTH_CHANGED".equals(code))) {
                authController.sessionStore.clearSession();
                authController.expectedMember = null;
                authController.clearAttachmentCache();
                userData = new JSONObject();
                showLoginScreen("Войдите снова: срок входа истёк или доступ изменён.");
                clearSession();
                return;
            }
            // This code forces the password screen whatever the status, and no message is shown.
            if ("PASSWORD_CHANGE_REQUIRED".equals(code)) {
                showPasswordScreen(true);
                return;
            }
        }
        String message = throwable.getMessage();
        // Only an `ApiException` with a non-null message is shown as is. Any other throwable, such
        // as an I/O failure, shows the generic connection text.
        if (message == null || !(throwable instanceof ApiException)) {
            message = "Не удалось связаться с сервером. Проверьте интернет и повторите.";
        }
        // `errorView` is null until the first `switchScreen`, so an early error is dropped.
        if (errorView != null) {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public final <T> void runAsyncWithHandlers(Callable<T> task, Consumer<T> handler, Consumer<Throwable> errorHandler) {
        runAsyncWithErrorHandler(task, handler, errorHandler);
    }

    /** A JSON request as the signed-in member. */
    public final JSONObject api(String method, String path, JSONObject body) throws ApiException {
        return authController.requestJson(method, path, body, authController.expectedMember);
    }

    /** An authentication failure on a screen: the session ends as in `showError`. */
    public final void showLogin() {
        showError(new ApiException(401, "AUTH_REQUIRED", "Войдите снова."));
    }

    /** The multipart upload of one picked file to the open conversation. */
    public final JSONObject uploadAttachment(Uri uri, String requestId) throws ApiException {
        return (JSONObject) new app.net.ApiCallable(conversationScreen, uri, requestId, 2).call();
    }

    /** Downloads an attachment of the open conversation, then shows or hands it on. */
    public final void openAttachment(JSONObject attachment, String name, String mime, BooleanSupplier alive) {
        if (alive.getAsBoolean() && conversationScreen != null) new CommandRunner(conversationScreen, attachment, name).run();
    }

    public final void openExternalUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException ignored) {
            showToast("На телефоне не найдено приложение для открытия ссылки");
        }
    }

    public final void showCustomerConversations(JSONObject conversation) {
        if (conversationScreen != null) new TicketActions(conversationScreen, 14).run();
    }

    public final void registerPush() {
        // Like `runAsyncWithErrorHandler`, the current token and identity key are captured for the
        // success and error callbacks.
        int token = navigationToken;
        String owner = new SessionStore(this).loadSession().generation;
        MainThreadTask onSuccess = new MainThreadTask(this, token, owner, 0);
        PushErrorConsumer onError = new PushErrorConsumer(this, token, owner);
        Context applicationContext = getApplicationContext();
        String memberId = new SessionStore(applicationContext).memberId();
        String sessionGeneration = new SessionStore(applicationContext).loadSession().generation;
        String operationId;
        // Mark a new subscription operation before handing it to the background worker.
        synchronized (NativePushRegistrar.lock) {
            operationId = UUID.randomUUID().toString();
            // A fresh operation id and the enabled flag are written with a synchronous `commit`
            // under the registrar lock. The stored operation is therefore in place before
            // `SubscribeTask` starts, and it receives the same id.
            applicationContext.getApplicationContext().getSharedPreferences("native_push", Context.MODE_PRIVATE).edit()
                    .putString("operation", operationId).putBoolean("enabled", true).commit();
        }
        NativePushRegistrar.executor.execute(new SubscribeTask(
                applicationContext, memberId, sessionGeneration, operationId, authController, onSuccess, onError
        ));
    }

    public final void clearSession() {
        // Pending navigation and the pending URI are cleared, so nothing from the old session
        // opens after the next login.
        pendingRequest = null;
        pendingUri = null;
        pendingConversationId = "";
        pendingRoomId = "";
        pendingScreen = "";
        // Both draft stores are cleared with `commit`, which writes synchronously.
        getSharedPreferences("native_drafts", Context.MODE_PRIVATE).edit().clear().commit();
        getSharedPreferences("conversation-drafts", Context.MODE_PRIVATE).edit().clear().commit();
        NativePushRegistrar.clearRegistration(this);
        // Every persisted grant has its read permission released. A `SecurityException` for one
        // grant is ignored, so the loop still releases the rest.
        for (UriPermission grant : getContentResolver().getPersistedUriPermissions()) {
            try {
                getContentResolver().releasePersistableUriPermission(
                        grant.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            } catch (SecurityException ignored) {
            }
        }
        // Only the contents of the camera and attachment cache folders are deleted.
        deleteRecursively(new File(getCacheDir(), "camera"));
        deleteRecursively(new File(getCacheDir(), "attachments"));
    }

    /**
     * Deletes everything inside `target` depth-first, so subdirectories are emptied before their
     * own `delete` call. `target` itself is kept. A missing path or a plain file gives null from
     * `listFiles` and nothing is deleted.
     */
    public static void deleteRecursively(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteRecursively(child);
                child.delete();
            }
        }
    }

    /**
     * Does nothing if the activity is destroyed or the given token is older than
     * `navigationToken`, because a newer screen has replaced the one that started the logout.
     * Otherwise it ends the redirect and shows login with an explanation.
     */
    public static void onLoggedOutElsewhere(MainActivity activity, int token) {
        if (activity.isDestroyed() || token != activity.navigationToken) return;
        activity.isRedirecting = false;
        activity.showLoginScreen("Вы вышли на этом телефоне.");
    }
}
