/*
 * Drives the attachment flow through the UI: taps open the document picker or the camera, answer()
 * plays the other app's reply, and the tests then check the conversation screen's attachment list
 * and what the fake API stored. Each answer consumes the next started-for-result intent, so it
 * must follow the tap that started that request.
 */
package ru.calvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 7: attaching picked files and a camera photo, removing one, sending them, opening one. */
public class AttachmentsTest extends JobCase {

    /**
     * Takes the next pending request: for a camera capture it writes the bytes into the file the
     * EXTRA_OUTPUT uri names, using the first path segment as a cache subdirectory and the second
     * as the file name; for anything else it serves the bytes from a fixed content uri given both
     * as data and as ClipData. settle() then lets the result handling finish.
     */
    private void answer(byte[] bytes) throws Exception {
        ShadowActivity shadow = shadowOf(app.get());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            Uri target = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            List<String> path = target.getPathSegments();
            try (FileOutputStream out = new FileOutputStream(new File(new File(app.get().getCacheDir(), path.get(0)), path.get(1)))) {
                out.write(bytes);
            }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        } else {
            Uri uri = Uri.parse("content://documents.test/invoice");
            shadowOf(app.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
            Intent result = new Intent().setData(uri);
            result.setClipData(ClipData.newRawUri("", uri));
            shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        }
        settle();
    }

    @Test
    public void pickPhotoRemoveSendAndOpen() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Ирина Смирнова");
        tap("＋");
        tap("Фото или документ");
        answer("накладная 42".getBytes(StandardCharsets.UTF_8));
        tap("＋");
        tap("Снять фото");
        answer(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        List<JSONObject> attached = app.get().conversationScreen.attachments;
        assertEquals(2, attached.size());
        assertTrue(attached.get(1).getString("name").startsWith("photo-"));
        // The attachment left afterwards is sent as image/jpeg, so this tap removed the document,
        // not the photo.
        tap("×");
        assertEquals(1, attached.size());
        tap("conversation-send");
        List<JSONObject> all = api.messagesOf("c1");
        JSONObject sent = all.get(all.size() - 1);
        assertEquals(1, sent.getJSONArray("attachments").length());
        // Sending empties the screen's attachment list, the same list object read before the send.
        assertTrue(attached.isEmpty());
        assertEquals("image/jpeg", sent.getJSONArray("attachments").getJSONObject(0).getString("mime"));
        tap("▧  photo-");
        assertEquals("Загружаем файл…", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ImageActivity.class.getName(), opened.getComponent().getClassName());
        // Dropping the last path segment, e.g. ".../attachments/photo-1.jpg" becomes
        // ".../attachments", checks only the provider authority and folder, not the generated file
        // name.
        assertEquals("content://ru.calvinor.app.files/attachments", opened.getData().toString().replaceAll("/[^/]*$", ""));
    }

    @Test
    public void tooManyFilesForTheChannelIsRefused() throws Exception {
        signIn("anna@team.example", "anna-pass-1");
        tap("Олег Соколов");
        // Two files go to c2, whose channel allows one attachment, so the send below must be
        // refused.
        for (int i = 0; i < 2; i++) {
            tap("＋");
            tap("Фото или документ");
            answer(("файл " + i).getBytes(StandardCharsets.UTF_8));
        }
        int before = api.messagesOf("c2").size();
        tap("conversation-send");
        assertEquals("Telegram: одно вложение; текст до 4096 символов, подпись к файлу — до 1024.", ShadowToast.getTextOfLatestToast());
        // A refused send adds no message.
        assertEquals(before, api.messagesOf("c2").size());
    }
}
