// Stand-in for the host's ConnectionValidationResult.
package org.mule.runtime.api.connection;

public final class ConnectionValidationResult {

  private final boolean valid;
  private final String message;
  private final Exception exception;

  private ConnectionValidationResult(boolean valid, String message, Exception exception) {
    this.valid = valid;
    this.message = message;
    this.exception = exception;
  }

  public static ConnectionValidationResult success() {
    return new ConnectionValidationResult(true, null, null);
  }

  public static ConnectionValidationResult failure(String message, Exception exception) {
    return new ConnectionValidationResult(false, message, exception);
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message;
  }

  public Exception getException() {
    return exception;
  }
}
