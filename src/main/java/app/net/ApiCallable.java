/*
 * Performs one of several API calls chosen by mode and returns its result from call.
 * owner supplies the ApiClient, and firstArg and secondArg are cast per
 * mode, so constructing with mismatched types fails at call time with ClassCastException. Most
 * modes build a path and JSON body and delegate to postJson or requestJson. UPLOAD validates the
 * chosen content URI and ids, copies the file to a temporary file within a 20 MiB cap, posts it as
 * a multipart form to /api/files, and deletes the copy afterwards.
 */
package app.net;


import app.chat.ApiClient;
import app.chat.ApiException;
import app.chat.ConversationScreen;
import app.chat.ChatRoom;
import app.chat.UiUtils;
import app.chat.Session;



import android.database.Cursor;
import android.net.Uri;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import androidx.appcompat.widget.AppCompatEditText;

import org.json.JSONObject;

import ru.calvinor.app.MainActivity;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.ByteString;



public final class ApiCallable implements Callable {
    public ApiCallable(Object owner, Object firstArg, Object secondArg, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    private static final int SUBMIT = 0;
    private static final int HANDOFF_ACTION = 1;
    private static final int UPLOAD = 2;
    private static final int POST = 3;
    private static final int SEND_MESSAGE = 4;
    private static final int ROOM_HANDOFF = 5;
    private static final int SAVE_ROOM = 6;
    private static final int CHANGE_PASSWORD = 7;
    public final int mode;

    public final Object owner;
    public final Object firstArg;
    public final Object secondArg;

    @Override
    public Object call() throws ApiException {
        switch (mode) {
            case HANDOFF_ACTION: {
                ApiClient apiClient = ((ConversationScreen) owner).activity.authController;
                // firstArg, the handoff id, is URI-encoded into the path, while secondArg is
                // appended as given; the body is an empty JSON object.
                return apiClient.postJson("/api/internal-chat/handoffs/" + Uri.encode((String) firstArg) + "/" + secondArg, new JSONObject());
            }
            case UPLOAD: {
                ConversationScreen screen = (ConversationScreen) owner;
                Uri selectedFile = (Uri) firstArg;
                String requestId = (String) secondArg;
                ApiClient authController = screen.activity.authController;
                String conversationId = screen.conversationId;
                // Only content URIs are accepted; this check runs before the try, so its error
                // reaches the caller unchanged.
                if (!"content".equals(selectedFile.getScheme())) {
                    throw new ApiException(400, "INVALID_FILE", "Выберите файл на устройстве.");
                }
                // The conversation id must be 1 to 100 characters and the request id 8 to 100
                // letters, digits, underscores or hyphens; otherwise the dialog is treated as
                // changed.
                if (conversationId != null && !conversationId.isEmpty() && conversationId.length() <= 100 && requestId != null && requestId.matches("[A-Za-z0-9_-]{8,100}")) {
                    // The session is captured before the file copy and later given to
                    // ensureSameIdentity and buildRequest, so the upload is tied to the identity
                    // that started it.
                    Session session = authController.sessionStore.loadSession();
                    File uploadFile = null;
                    try {
                        // Default name used when the provider reports no display name.
                        String name = "attachment";
                        String type = authController.context.getContentResolver().getType(selectedFile);
                        try (Cursor cursor = authController.context.getContentResolver().query(selectedFile, new String[]{"_display_name", "_size"}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int nameIndex = cursor.getColumnIndex("_display_name");
                                int sizeIndex = cursor.getColumnIndex("_size");
                                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                                    name = cursor.getString(nameIndex);
                                }
                                // The reported size is checked against 20 * 1024 * 1024 =
                                // 20,971,520 bytes; a provider that omits the size skips this
                                // check, leaving copyLimited as the only bound.
                                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) > 20 * 1024 * 1024L) {
                                    throw new ApiException(413, "TOO_LARGE", "Файл должен быть не больше 20 МБ.");
                                }
                            }
                        }
                        name = ApiClient.sanitizeFileName(name);
                        uploadFile = File.createTempFile("upload-", ".tmp", authController.attachmentDir());

                        try (InputStream is = authController.context.getContentResolver().openInputStream(selectedFile); FileOutputStream out = new FileOutputStream(uploadFile)) {
                            // A null stream counts as zero bytes copied, so an unreadable file and
                            // an empty file both end as EMPTY_FILE.
                            long copied = is != null ? ApiClient.copyLimited(is, out, 20 * 1024 * 1024L) : 0L;
                            if (copied == 0L) {
                                throw new ApiException(400, "EMPTY_FILE", "Выбранный файл пуст или недоступен.");
                            }
                        }

                        MediaType mediaType = null;
                        if (type != null) {
                            try {
                                // An unparsable MIME type is dropped rather than failing the
                                // upload; a missing or dropped one becomes
                                // application/octet-stream below.
                                mediaType = MediaType.get(type);
                            } catch (IllegalArgumentException ignored) {
                                mediaType = null;
                            }
                        }

                        String boundaryId = UUID.randomUUID().toString();
                        ByteString boundary = ByteString.encodeUtf8(boundaryId);
                        MediaType multipartType = MultipartBody.FORM;
                        if (multipartType.type().equals("multipart")) {
                            if (mediaType == null) {
                                mediaType = MediaType.get("application/octet-stream");
                            }

                            // Parts go in the order file, conversationId, requestId, with the file
                            // part carrying the sanitized display name.
                            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", name, RequestBody.create(uploadFile, mediaType));
                            MultipartBody.Part conversationPart = MultipartBody.Part.createFormData("conversationId", null, RequestBody.create(conversationId, (MediaType) null));
                            MultipartBody.Part requestIdPart = MultipartBody.Part.createFormData("requestId", null, RequestBody.create(requestId, (MediaType) null));
                            List partList = new ArrayList();
                            partList.add(filePart);
                            partList.add(conversationPart);
                            partList.add(requestIdPart);
                            if (partList.isEmpty()) {
                                throw new IllegalStateException("Multipart body must have at least one part.");
                            } else {
                                List parts = Util.toImmutableList(partList);
                                MultipartBody multipartBody = new MultipartBody(boundary, multipartType, parts);
                                authController.ensureSameIdentity(session);
                                return authController.executeJson(authController.buildRequest("POST", "/api/files", multipartBody, session, authController.expectedMember), session);
                            }
                        } else {
                            throw new IllegalArgumentException("multipart != " + multipartType);
                        }

                    } catch (IOException | RuntimeException ex) {
                        // Any I/O or runtime failure, including during the upload request, is reported as a file access error.
                        throw new ApiException(0, "FILE_ACCESS", "Не удалось прочитать файл. Выберите его ещё раз.");
                    } finally {
                        // The temporary copy is deleted whether the upload succeeded or threw.
                        if (uploadFile != null) {
                            uploadFile.delete();
                        }
                    }
                } else {
                    throw new ApiException(400, "INVALID_FILE", "Диалог изменился. Выберите файл заново.");
                }
            }
            case POST: {
                ApiClient apiClient = ((ConversationScreen) owner).activity.authController;
                return apiClient.postJson((String) firstArg, (JSONObject) secondArg);
            }
            case SEND_MESSAGE: {
                ChatRoom room = (ChatRoom) owner;
                JSONObject messageBody = UiUtils.jsonOf(
                        "body", (String) firstArg,
                        "requestId", (String) secondArg);
                // The message text and requestId form the body, posted to the messages path of
                // this room.
                return room.activity.authController.postJson("/api/internal-chat/rooms/" + room.roomId + "/messages", messageBody);
            }
            case ROOM_HANDOFF: {
                ApiClient authController = ((ChatRoom) owner).activity.authController;
                // The handoff id is read with optString from the JSON in firstArg and the action
                // comes from secondArg; the body is an empty object.
                return authController.postJson("/api/internal-chat/handoffs/" + ((JSONObject) firstArg).optString("id") + "/" + secondArg, UiUtils.jsonOf());
            }
            case SAVE_ROOM: {
                ApiClient apiClient = ((ChatRoom) owner).activity.authController;
                JSONObject room = (JSONObject) firstArg;
                JSONObject roomBody = (JSONObject) secondArg;
                // A null firstArg means a new room, created with POST; otherwise the existing room
                // named by its id is updated with PATCH and the client's expectedMember.
                if (room == null) {
                    return apiClient.postJson("/api/internal-chat/rooms", roomBody);
                }
                String path = "/api/internal-chat/rooms/" + room.optString("id");
                return apiClient.requestJson("PATCH", path, roomBody, apiClient.expectedMember);
            }
            case CHANGE_PASSWORD: {
                // The current password is read from the widget's text at call time, while the new
                // one arrives as a String.
                String currentPassword = ((AppCompatEditText) firstArg).getText().toString();
                String newPassword = (String) secondArg;
                ApiClient apiClient = ((MainActivity) owner).authController;
                JSONObject bodyJson = UiUtils.jsonOf(
                        "currentPassword", currentPassword,
                        "password", newPassword);
                return apiClient.postJson("/api/auth/password", bodyJson);
            }
            default:
                throw new IllegalArgumentException("mode " + mode);
        }
    }
}
