/*
 * Handles dialog list clicks by kind. Kind 0 opens a transfer-confirmation dialog for the chosen
 * candidate, kind 1 starts a reject call for a request, and any other kind picks an attachment
 * source for the main activity. target and data are cast differently in each branch, so whoever
 * creates the handler must pair each kind with the matching objects; a mismatch fails with
 * ClassCastException on click.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import androidx.appcompat.widget.AppCompatEditText;
import ru.calvinor.app.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object data;

    public DialogClickHandler(int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                ConversationScreen screen = (ConversationScreen) target;
                ArrayList candidates = (ArrayList) data;
                // which is the clicked row's index, so the list must hold candidates in the same
                // order as the dialog rows; tapping row 2 picks element 2.
                JSONObject candidate = (JSONObject) candidates.get(which);
                ViewGroup box = screen.getContainer();
                box.addView(UiUtils.createText(screen.activity, "Коллеги получат запрос. Отдел изменится после принятия.", 14, UiUtils.TEXT_HINT));
                AppCompatEditText commentInput = UiUtils.createInput(screen.activity, "Комментарий коллегам (необязательно)", false);
                commentInput.setSingleLine(false);
                commentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                box.addView(commentInput);
                TextView error = UiUtils.createText(screen.activity, "", 13, Color.rgb(168, 62, 62));
                box.addView(error);
                // Read before the dialog opens, so the show listener gets the conversation version
                // as it was at that moment; optLong gives 0 if the field is absent.
                long conversationVersion = screen.conversation.optLong("version");
                AlertDialog transferDialog = new AlertDialog.Builder(screen.activity).setTitle("Передать в «" + candidate.optString("name") + "»").setView(box).setPositiveButton("Передать", null).setNegativeButton("Отмена", null).create();
                // CommentDialogListener receives the dialog, input, candidate, captured version and
                // error label once the dialog is shown, which is when its buttons exist.
                transferDialog.setOnShowListener(new CommentDialogListener(screen, transferDialog, commentInput, candidate, conversationVersion, error));
                transferDialog.show();
                return;
            }
            case 1: {
                JSONObject handoff = (JSONObject) data;
                ChatRoom room = (ChatRoom) target;
                room.activity.runAsync(new app.net.ApiCallable(room, handoff, "reject", 5), new ResultHandler(1, room, handoff, "reject"));
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) target;
                // Stored on the activity before anything launches, so a later launch result can
                // find the request, navigation token and session generation.
                mainActivity.pendingRequest = (ChatEventConsumer) data;
                mainActivity.pickRequestToken = mainActivity.navigationToken;
                SessionStore accountStore = new SessionStore(mainActivity);
                Session accountSnapshot = accountStore.loadSession();
                mainActivity.pickRequestGeneration = accountSnapshot.generation;
                if (which == 0) {
                    mainActivity.openDocumentsLauncher.launch(new String[]{"*/*"});
                    return;
                }
                try {
                    File cameraCacheDir = new File(mainActivity.getCacheDir(), "camera");
                    // mkdirs returns false when the folder already exists, so its result is
                    // ignored; createTempFile throws if the folder is truly missing.
                    cameraCacheDir.mkdirs();
                    File cameraPhotoFile = File.createTempFile("photo-", ".jpg", cameraCacheDir);
                    mainActivity.pendingUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".files", cameraPhotoFile);
                    mainActivity.takePictureLauncher.launch(mainActivity.pendingUri);
                    return;
                } catch (Exception cameraOpenError) {
                    // Clearing pendingRequest stops a later result from being matched to a request
                    // whose camera never opened.
                    mainActivity.pendingRequest = null;
                    mainActivity.showToast("Не удалось открыть камеру");
                    return;
                }
            }
        }
    }
}
