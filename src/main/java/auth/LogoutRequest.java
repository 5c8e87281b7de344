package auth;

import app.chat.ApiClient;
import app.chat.Session;
import okhttp3.Request;

/** The logout request ApiClient.logout built, with the client to send it and the session it ended. */
public final class LogoutRequest {
    public final ApiClient client;
    public final Request request;
    public final Session session;

    public LogoutRequest(ApiClient client, Request request, Session session) {
        this.client = client;
        this.request = request;
        this.session = session;
    }
}
