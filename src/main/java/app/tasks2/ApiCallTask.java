/*
 * Runs one of several deferred operations, chosen by an integer kind, as a Callable. Kind 0
 * submits another callable to an executor. Kinds 1 to 7 make chat, room, file-upload and password
 * calls through the session's API client. Any other kind reads work records from a WorkDatabase.
 * Each branch casts receiver, firstArg and secondArg to the types it expects, so the constructor
 * arguments must match the kind.
 */
package app.tasks2;

import app.scheduling.ScheduledRunnable;
import app.tasks.MultiTaskRunnable;
import app.util.KeyUtils;

import V2.q_2;
import V2.s_2;

import android.database.Cursor;
import android.net.Uri;

import androidx.work.impl.WorkDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import app.chat.Session;
import app.chat.UiUtils;
import app.chat.ConversationView;
import app.chat.ChatRoomView;
import app.chat.ApiException;
import app.chat.ApiClient;

import l.v_2;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;

import s0.B_2;

public final class ApiCallTask implements Callable {
    /**
     * Selects the branch in call(); a receiver or argument of the wrong type for the kind fails
     * with ClassCastException there.
     */
    public final int kind;
    public final Object receiver;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * The kind is the last constructor argument, although it is the first field.
     */
    public ApiCallTask(Object receiver, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final Object call() throws ApiException {
        JSONObject executeJson;
        switch (this.kind) {
            case 0:
                TaskExecutor taskExecutor = (TaskExecutor) this.receiver;
                ScheduledRunnable scheduledRunnable = (ScheduledRunnable) this.secondArg;
                Callable callable = (Callable) this.firstArg;
                // Wraps the callable and the scheduled runnable in a MultiTaskRunnable with code 7
                // and returns what the executor's submit returns.
                return taskExecutor.executor.submit(new MultiTaskRunnable(7, callable, scheduledRunnable));
            case 1:
                // The first argument is URL-encoded as the handoff id, and the second argument is
                // appended as the final path segment.
                return ((ConversationView) this.receiver).activity.session.postJson("/api/internal-chat/handoffs/" + Uri.encode((String) this.firstArg) + "/" + ((String) this.secondArg), new JSONObject());
            case 2: {
                ConversationView conversationView = (ConversationView) this.receiver;
                Uri uri = (Uri) this.firstArg;
                String requestId = (String) this.secondArg;
                ApiClient apiClient = conversationView.activity.session;
                String conversationId = conversationView.conversationId;
                // Only content URIs are accepted, so a file: or http: URI fails with status 400
                // before any I/O.
                if (!"content".equals(uri.getScheme())) {
                    throw new ApiException(400, "INVALID_FILE", "Выберите файл на устройстве.");
                }
                // The request id must be 8 to 100 letters, digits, underscores or hyphens; a
                // 36-character UUID string passes, and "abc" fails.
                if (conversationId == null || conversationId.isEmpty() || conversationId.length() > 100 || requestId == null || !requestId.matches("[A-Za-z0-9_-]{8,100}")) {
                    throw new ApiException(400, "INVALID_FILE", "Диалог изменился. Выберите файл заново.");
                }
                // The session context is captured before the slow file work so that
                // ensureSameIdentity can later compare against the identity that started the
                // upload.
                Session requestContext = apiClient.sessionStore.currentContext();
                File file = null;
                try {
                    String type = apiClient.context.getContentResolver().getType(uri);
                    String displayName = "attachment";
                    // Display name and size come from the provider's metadata; if a column is
                    // missing or null, the name stays "attachment" and the size check is skipped.
                    try (Cursor query = apiClient.context.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null)) {
                        if (query != null) {
                            if (query.moveToFirst()) {
                                int columnIndex = query.getColumnIndex("_display_name");
                                int columnIndex2 = query.getColumnIndex("_size");
                                if (columnIndex >= 0 && !query.isNull(columnIndex)) {
                                    displayName = query.getString(columnIndex);
                                }
                                // 20 MB upload limit
                                if (columnIndex2 >= 0 && !query.isNull(columnIndex2) && query.getLong(columnIndex2) > 20971520L) {
                                    throw new ApiException(413, "TOO_LARGE", "Файл должен быть не больше 20 МБ.");
                                }
                            }
                        }
                    }
                    String sanitizeFileName = ApiClient.sanitizeFileName(displayName);
                    // The file is assigned before the copy, so the finally block deletes it even
                    // when copying fails.
                    file = File.createTempFile("upload-", ".tmp", apiClient.attachmentDir());
                    try (InputStream openInputStream = apiClient.context.getContentResolver().openInputStream(uri);
                         FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        // The copy gets the same 20971520-byte cap (20 × 1024 × 1024) as the
                        // metadata check, which covers providers that report no size; a null
                        // stream or zero bytes copied gives EMPTY_FILE.
                        if (openInputStream == null || ApiClient.copyLimited(openInputStream, fileOutputStream, 20971520L) == 0L) {
                            throw new ApiException(400, "EMPTY_FILE", "Выбранный файл пуст или недоступен.");
                        }
                    }
                    q_2 mediaType;
                    // A missing type, or one rejected with IllegalArgumentException, leaves
                    // mediaType null so that the application/octet-stream fallback below applies.
                    if (type != null) {
                        try {
                            mediaType = R1.b_2.m(type);
                        } catch (IllegalArgumentException unused) {
                            mediaType = null;
                        }
                    } else {
                        mediaType = null;
                    }
                    // A random UUID string seeds the multipart boundary, so each upload gets a
                    // different one.
                    i3.j_2 boundary = K1.e.k(UUID.randomUUID().toString());
                    ArrayList parts = new ArrayList<>();
                    q_2 multipartType = s_2.m;
                    if (!multipartType.b.equals("multipart")) {
                        throw new IllegalArgumentException("multipart != " + multipartType);
                    }
                    if (mediaType == null) {
                        mediaType = R1.b_2.m("application/octet-stream");
                    }
                    // The body carries three parts: the file under its sanitized name, then
                    // conversationId and requestId as plain text fields.
                    parts.add(d3.d_2.m("file", sanitizeFileName, B_2.o(mediaType, file)));
                    parts.add(d3.d_2.m("conversationId", (String) null, f1.a_2.l(conversationId, (q_2) null)));
                    parts.add(d3.d_2.m("requestId", (String) null, f1.a_2.l(requestId, (q_2) null)));
                    if (parts.isEmpty()) {
                        throw new IllegalStateException("Multipart body must have at least one part.");
                    }
                    s_2 body = new s_2(boundary, multipartType, W2.b_2.w(parts));
                    // The identity is checked right before the request is built, after all file
                    // reading.
                    apiClient.ensureSameIdentity(requestContext);
                    return apiClient.executeJson(apiClient.buildRequest("POST", "/api/files", body, requestContext, apiClient.expectedMember), requestContext);
                } catch (ApiException e) {
                    throw e;
                } catch (IOException | RuntimeException e) {
                    throw new ApiException(0, "FILE_ACCESS", "Не удалось прочитать файл. Выберите его ещё раз.");
                } finally {
                    // The temporary copy is never kept, whatever the outcome.
                    if (file != null) {
                        file.delete();
                    }
                }
            }
            case 3:
                // The caller supplies both the path and the JSON body.
                return ((ConversationView) this.receiver).activity.session.postJson((String) this.firstArg, (JSONObject) this.secondArg);
            case 4:
                ChatRoomView chatRoomView = (ChatRoomView) this.receiver;
                StringBuilder sb = new StringBuilder("/api/internal-chat/rooms/");
                // Posts to rooms/<roomId>/messages with the message text and request id as the
                // body.
                return chatRoomView.activity.session.postJson(KeyUtils.join(sb, chatRoomView.roomId, "/messages"), UiUtils.jsonOf("body", (String) this.firstArg, "requestId", (String) this.secondArg));
            case 5:
                // The handoff id comes from the room JSON's "id" field; the second argument is the
                // final path segment, and the body is an empty JSON object.
                return ((ChatRoomView) this.receiver).activity.session.postJson("/api/internal-chat/handoffs/" + ((JSONObject) this.firstArg).optString("id") + "/" + ((String) this.secondArg), UiUtils.jsonOf(new Object[0]));
            case 6:
                ChatRoomView roomView = (ChatRoomView) this.receiver;
                JSONObject existingRoom = (JSONObject) this.firstArg;
                JSONObject roomBody = (JSONObject) this.secondArg;
                // A null existing room means create with POST; otherwise the room is updated with
                // PATCH at its id, with the expected member passed along.
                if (existingRoom == null) {
                    executeJson = roomView.activity.session.postJson("/api/internal-chat/rooms", roomBody);
                } else {
                    ApiClient client = roomView.activity.session;
                    executeJson = client.requestJson("PATCH", "/api/internal-chat/rooms/" + existingRoom.optString("id"), roomBody, client.expectedMember);
                }
                return executeJson;
            case 7:
                // The current password is read from the text view in firstArg at call time, and
                // the new password comes from secondArg.
                return ((MainActivity) this.receiver).session.postJson("/api/auth/password", UiUtils.jsonOf("currentPassword", ((v_2) this.firstArg).getText().toString(), "password", (String) this.secondArg));
            default:
                // Any kind other than 0 to 7 lands here: the DAO's results for the key in
                // secondArg are appended to the caller's list in firstArg, then the result of the
                // second lookup with the same key is returned.
                WorkDatabase workDatabase = ((t0.d_2) this.receiver).e;
                B0.s_2 dao = workDatabase.v();
                String key = (String) this.secondArg;
                ArrayList items = dao.f(key);
                ((ArrayList) this.firstArg).addAll(items);
                return workDatabase.u().h(key);
        }
    }
}
