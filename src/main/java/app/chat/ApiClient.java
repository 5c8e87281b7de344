/*
 * Wraps an OkHttp client bound to one HTTPS API origin. buildRequest keeps every path under /api/
 * of that origin and adds the stored staff cookie and an optional expected-member header.
 * executeJson and downloadFile run the calls and turn failures into ApiException through
 * buildError. Each request reads the current session from the shared SessionStore first, then
 * checks afterward that the signed-in identity has not changed. Successful JSON replies may rotate
 * the cookie through verifyStaffSession. Downloads land in a cache subdirectory that is pruned of
 * files older than six hours and emptied on logout.
 */
package app.chat;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import auth.LogoutRequest;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApiClient {
    /**
     * Used for every JSON request body, including the "{}" sent when a non-GET call has no
     * payload.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Upper bound on how long a rotated session cookie is kept: verifyStaffSession takes the
     * earlier of this and the cookie's own expiry, so a cookie expiring in a year is stored for 90
     * days.
     */
    public static final long CACHE_TTL_MILLIS = TimeUnit.DAYS.toMillis(90L);
    /**
     * Member name sent as a header by postJson, downloadFile and logout; volatile so a value set
     * on one thread is seen by request threads, and logout resets it to null.
     */
    public volatile String expectedMember;
    public final Context context;
    public final SessionStore sessionStore;
    public final HttpUrl baseUrl;
    public final OkHttpClient httpClient;

    public ApiClient(Context context) {
        // The application context is kept so the client does not hold an activity and can still
        // reach the cache directory.
        this.context = context.getApplicationContext();
        this.sessionStore = new SessionStore(this.context);
        this.baseUrl = HttpUrl.get("https://api.example");
        // The API origin must be a bare HTTPS origin without credentials, query or fragment.
        if (!"https".equals(baseUrl.scheme())
                || !baseUrl.username().isEmpty()
                || !baseUrl.password().isEmpty()
                || !"/".equals(baseUrl.encodedPath())
                || baseUrl.query() != null
                || baseUrl.fragment() != null) {
            throw new IllegalArgumentException("A trusted HTTPS API origin is required");
        }
        // With redirects and retries off, a 3xx reaches buildError as REDIRECT_NOT_ALLOWED instead
        // of being followed with the cookie, and a POST is never re-sent after a connection
        // failure; the 120 s call timeout caps the whole exchange even while individual reads stay
        // under 45 s.
        this.httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .callTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Checks the running total before writing each chunk, so the output never holds more than
     * maxBytes; with maxBytes 10 and two 8-byte reads, the second read makes 16 and throws before
     * it is written. The caller closes both streams.
     */
    public static long copyLimited(InputStream input, OutputStream output, long maxBytes) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new ApiException(413, "TOO_LARGE", "Файл или ответ сервера превышает допустимый размер.");
            }
            output.write(buffer, 0, read);
        }
        return total;
    }

    public static String readBodyString(ResponseBody body) throws IOException {
        // An unknown length (-1) passes this early check, and the streamed copy below enforces the
        // same 8 MiB limit instead.
        if (body.contentLength() > 8388608L) {
            throw new ApiException(413, "TOO_LARGE", "Ответ сервера слишком большой.");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = body.byteStream()) {
            copyLimited(input, output, 8388608L);
        }
        // Decodes as UTF-8 whatever charset the response headers declare.
        return output.toString(StandardCharsets.UTF_8.name());
    }

    public static String sanitizeFileName(String fileName) {
        // Backslashes, slashes and control characters become underscores so the name stays one
        // path segment; "../a/b.txt" becomes ".._a_b.txt".
        String safe = fileName == null ? "attachment" : fileName.replaceAll("[\\\\/\\p{Cntrl}]", "_");
        // Dot names would still point at the directory itself or its parent, so they and an empty
        // result fall back to the default name.
        if (safe.equals(".") || safe.equals("..") || safe.isEmpty()) {
            safe = "attachment";
        }
        // Keeping the last 180 characters preserves the extension.
        if (safe.length() > 180) {
            safe = safe.substring(safe.length() - 180);
        }
        return safe;
    }

    /**
     * Creates the directory if it is missing and, on every call, deletes plain files last modified
     * more than six hours ago; subdirectories are left alone.
     */
    public final File attachmentDir() throws IOException {
        File dir = new File(context.getCacheDir(), "attachments");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Attachment cache unavailable");
        }
        // listFiles returns null on an I/O error, and then pruning is skipped but the directory is
        // still returned.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.lastModified() < System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6L)) file.delete();
            }
        }
        return dir;
    }

    /**
     * The finally block runs whether or not building the request throws, so once a session has
     * been read, the stored session, the expected member and the cached attachments are always
     * cleared.
     */
    public final LogoutRequest logout() throws ApiException {
        Session session = sessionStore.loadSession();
        try {
            Request request = buildRequest("POST", "/api/auth/logout", RequestBody.create("{}", JSON_MEDIA_TYPE), session, expectedMember);
            return new LogoutRequest(this, request, session);
        } finally {
            sessionStore.resetIfGeneration(session.generation);
            expectedMember = null;
            clearAttachmentCache();
        }
    }

    /**
     * Unlike attachmentDir, this neither creates the directory nor checks file age; a missing
     * directory gives null and returns early.
     */
    public final void clearAttachmentCache() {
        File dir = new File(context.getCacheDir(), "attachments");
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) if (file.isFile()) file.delete();
    }

    public final File downloadFile(String fileId, String fileName) throws ApiException {
        // Limiting the ID to 1 to 150 URL-safe characters lets it be joined into the path without
        // escaping or adding segments.
        if (fileId == null || !fileId.matches("[A-Za-z0-9_-]{1,150}")) {
            throw new ApiException(400, "INVALID_FILE", "Файл недоступен.");
        }
        Session session = sessionStore.loadSession();
        File output = null;
        try {
            Request request = buildRequest("GET", "/api/files/" + fileId + "?download=true", null, session, expectedMember);
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful()) {
                    JSONObject data;
                    // An unparsable error body becomes an empty object, so buildError falls back
                    // to a status-based code.
                    try { data = new JSONObject(body == null ? "{}" : readBodyString(body)); } catch (JSONException ignored) { data = new JSONObject(); }
                    throw buildError(response, data, session);
                }
                if (body == null) throw new ApiException(0, "EMPTY_FILE", "Сервер не вернул файл.");
                // Rejects a declared oversize body early; an unknown length is caught by the
                // streamed 20 MiB limit below.
                if (body.contentLength() > 20971520L) {
                    throw new ApiException(413, "TOO_LARGE", "Файл превышает 20 МБ.");
                }
                // The random UUID prefix keeps two downloads with the same name from overwriting
                // each other.
                output = new File(attachmentDir(), UUID.randomUUID() + "-" + sanitizeFileName(fileName));
                try (InputStream input = body.byteStream(); OutputStream outputStream = new FileOutputStream(output)) {
                    long written = copyLimited(input, outputStream, 20971520L);
                    // A zero-byte file counts as a failure, and the catch below deletes it.
                    if (written == 0) throw new ApiException(0, "EMPTY_FILE", "Получен пустой файл.");
                }
                // Runs after the file is written, so if another account signed in meanwhile, the
                // file is deleted and STAFF_IDENTITY_CHANGED is thrown.
                ensureSameIdentity(session);
                return output;
            }
        } catch (ApiException e) {
            if (output != null) output.delete();
            throw e;
        } catch (IOException e) {
            if (output != null) output.delete();
            throw new ApiException(0, "NETWORK", "Не удалось скачать файл. Проверьте интернет и повторите.");
        }
    }

    public final JSONObject executeJson(Request request, Session session) throws ApiException {
        try (Response response = httpClient.newCall(request).execute()) {
            String text;
            ResponseBody body = response.body();
            text = body == null ? "" : readBodyString(body);
            JSONObject result;
            try {
                // An empty body becomes an empty object, so a success reply with no content still
                // returns a result.
                if (text.isEmpty()) {
                    result = new JSONObject();
                } else if (text.trim().startsWith("[")) {
                    result = new JSONObject().put("items", new JSONArray(text));
                } else {
                    result = new JSONObject(text);
                }
            } catch (JSONException e) {
                // Malformed JSON is reported as BAD_RESPONSE with the HTTP status, even for error
                // statuses, before buildError is reached.
                throw new ApiException(response.code(), "BAD_RESPONSE", "Сервер вернул непонятный ответ. Повторите позже.");
            }
            // Errors are raised before the identity check and cookie rotation, so a failed
            // response never stores a new cookie.
            if (!response.isSuccessful()) throw buildError(response, result, session);
            ensureSameIdentity(session);
            verifyStaffSession(response, session);
            return result;
        } catch (ApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiException(0, "NETWORK", "Нет связи с сервером. Проверьте интернет и повторите.");
        }
    }

    /**
     * Prefers the server's error object with code and message. Without it, the code is
     * REDIRECT_NOT_ALLOWED for 3xx redirect statuses and HTTP_ERROR otherwise, and the message
     * carries the status; a 404 gives HTTP_ERROR with "(404)". The exception is returned for the
     * caller to throw.
     */
    public final ApiException buildError(Response response, JSONObject body, Session session) {
        JSONObject error = body.optJSONObject("error");
        String code;
        if (error == null) {
            int status = response.code();
            code = (status == 300 || status == 301 || status == 302 || status == 303 || status == 307 || status == 308)
                    ? "REDIRECT_NOT_ALLOWED"
                    : "HTTP_ERROR";
        } else {
            code = error.optString("code", "HTTP_ERROR");
        }
        String message = error == null ? "Не удалось выполнить запрос (" + response.code() + ")." : error.optString("message", "Не удалось выполнить запрос.");
        int status = response.code();
        // Only a 401 carrying one of these two codes clears the stored session; other 401s leave
        // it in place.
        if (status == 401 && ("AUTH_REQUIRED".equals(code) || "AUTH_CHANGED".equals(code))) {
            sessionStore.resetIfGeneration(session.generation);
        }
        return new ApiException(status, code, message);
    }

    /**
     * The parameter hides the field, so GET callers choose the member header themselves, unlike
     * postJson.
     */
    public final JSONObject getJson(String path, String expectedMember) throws ApiException {
        return requestJson("GET", path, null, expectedMember);
    }

    public final JSONObject requestJson(String method, String path, JSONObject payload, String member) throws ApiException {
        Session session = sessionStore.loadSession();
        // GET gets no body; other methods send the payload, or "{}" when it is null.
        RequestBody body = "GET".equals(method) ? null : RequestBody.create(payload == null ? "{}" : payload.toString(), JSON_MEDIA_TYPE);
        Request request = buildRequest(method, path, body, session, member);
        return executeJson(request, session);
    }

    public final JSONObject postJson(String path, JSONObject payload) throws ApiException {
        return requestJson("POST", path, payload, expectedMember);
    }

    /**
     * Stores a rotated staff cookie from the response when it applies to the API origin,
     * capping its lifetime; fails if the signed-in identity changed meanwhile.
     */
    public final void verifyStaffSession(Response response, Session expected) throws ApiException {
        for (String header : response.headers("Set-Cookie")) {
            Cookie cookie = Cookie.parse(baseUrl, header);
            if (cookie == null || !"orange_staff".equals(cookie.name())) continue;
            // Host-only cookies must name the API host exactly; domain cookies may name the host
            // or a parent domain of it.
            if (cookie.hostOnly()
                    ? !baseUrl.host().equals(cookie.domain())
                    : !(baseUrl.host().equals(cookie.domain()) || baseUrl.host().endsWith("." + cookie.domain()))) continue;
            // Accepts an equal path, or a cookie path that is a prefix ending at a slash boundary;
            // with the base path "/", only cookies scoped to "/" pass.
            if (!baseUrl.encodedPath().equals(cookie.path())
                    && !(baseUrl.encodedPath().startsWith(cookie.path())
                    && (cookie.path().endsWith("/") || baseUrl.encodedPath().charAt(cookie.path().length()) == '/'))) continue;
            if (cookie.secure() && !baseUrl.isHttps()) continue;
            long expiresAt = Math.min(cookie.expiresAt(), System.currentTimeMillis() + CACHE_TTL_MILLIS);
            try {
                // A false return from saveSession is reported as an identity change, not as a
                // storage failure.
                if (!sessionStore.saveSession(
                        expiresAt,
                        expected.generation,
                        cookie.value())) {
                    throw new ApiException(
                            409,
                            "STAFF_IDENTITY_CHANGED",
                            "Вход изменился. Повторите действие в текущем аккаунте.");
                }
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new ApiException(0, "SESSION_STORAGE", "Не удалось безопасно сохранить вход на устройстве.");
            }
        }
    }

    public final Request buildRequest(
            String method,
            String path,
            RequestBody body,
            Session session,
            String member) throws ApiException {
        Request.Builder builder = new Request.Builder();
        // Only paths starting with /api/ are resolved; anything else, null included, becomes
        // INVALID_URL.
        HttpUrl url = path == null || !path.startsWith("/api/") ? null : baseUrl.resolve(path);
        // Resolution can still move the target, so the result is checked again against the base
        // origin and prefix; "/api/../admin" resolves to "/admin" and is rejected.
        if (url == null
                || !url.scheme().equals(baseUrl.scheme())
                || !url.host().equals(baseUrl.host())
                || url.port() != baseUrl.port()
                || !url.encodedPath().startsWith("/api/")
                || !url.username().isEmpty()
                || !url.password().isEmpty()
                || url.fragment() != null) {
            throw new ApiException(0, "INVALID_URL", "Недопустимый адрес запроса.");
        }
        builder.url(url);
        builder.method(method, body);
        builder.header("Accept", "application/json");
        builder.header("User-Agent", "CalviNorAndroid/2.0.1 (Android " + Build.VERSION.RELEASE + ")");
        if (!"GET".equals(method)) {
            // baseUrl prints with a trailing slash, and dropping it gives the bare origin for the
            // Origin header on non-GET requests.
            String site = baseUrl.toString();
            builder.header("Origin", site.substring(0, site.length() - 1));
        }
        if (session.isValid()) builder.header("Cookie", "orange_staff=".concat(session.token));
        if (member != null && !member.isEmpty()) {
            // Values over 128 characters or with characters outside printable ASCII, line breaks
            // included, are rejected before they reach the header, which takes no others.
            if (member.length() > 128 || !member.matches("[\\x20-\\x7e]*")) {
                throw new ApiException(0, "INVALID_MEMBER", "Некорректный аккаунт.");
            }
            builder.header("X-Otvet-Expected-Member", member);
        }
        return builder.build();
    }

    /**
     * Compares the identity read before the call with the one now in the store, catching a sign-in
     * or sign-out that happened during the request.
     */
    public final void ensureSameIdentity(Session expectedSession) throws ApiException {
        Session current = sessionStore.loadSession();
        if (!current.generation.equals(expectedSession.generation)) {
            throw new ApiException(
                    409,
                    "STAFF_IDENTITY_CHANGED",
                    "Вход изменился. Повторите действие в текущем аккаунте.");
        }
    }

}
