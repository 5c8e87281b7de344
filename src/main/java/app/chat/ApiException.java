package app.chat;

import java.io.IOException;

/**
 * As an IOException it is caught by IOException handlers. code and body are kept as given.
 */
public final class ApiException extends IOException {
  public final int code;
  public final String body;
  /** code and body under the names MainActivity and the push worker read. */
  public final int statusCode;
  public final String errorCode;

  public ApiException(int code, String body, String message) {
    super(message);
    this.code = code;
    this.body = body;
    this.statusCode = code;
    this.errorCode = body;
  }
}
