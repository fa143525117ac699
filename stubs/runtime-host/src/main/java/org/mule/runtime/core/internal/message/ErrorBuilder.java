// Stand-in for the runtime host's ErrorBuilder: builds errors.
package org.mule.runtime.core.internal.message;

import java.util.ArrayList;
import java.util.List;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.error.Errors;
public final class ErrorBuilder {
  private Throwable exception;
  private ErrorType errorType = Errors.ComponentIdentifiers.Handleable.UNKNOWN;
  private String description;
  private String detailedDescription;
  private String failingComponent;
  private Message errorMessage;
  private List<Error> errors = new ArrayList<>();
  public static ErrorBuilder builder() { return new ErrorBuilder(); }
  public static ErrorBuilder builder(Throwable e) {
    ErrorBuilder b = new ErrorBuilder();
    b.exception = e;
    b.description = e.getMessage();
    b.detailedDescription = e.getMessage();
    return b;
  }
  public ErrorBuilder exception(Throwable e) { this.exception = e; return this; }
  public ErrorBuilder errorType(ErrorType errorType) { this.errorType = errorType; return this; }
  public ErrorBuilder description(String description) { this.description = description; return this; }
  public ErrorBuilder detailedDescription(String detailedDescription) { this.detailedDescription = detailedDescription; return this; }
  public ErrorBuilder failingComponent(String failingComponent) { this.failingComponent = failingComponent; return this; }
  public ErrorBuilder errorMessage(Message errorMessage) { this.errorMessage = errorMessage; return this; }
  public ErrorBuilder errors(List<Error> errors) { this.errors = errors; return this; }
  /**
   * Nothing is required here; the host builder checks that the exception, error type and
   * description are set before it builds.
   */
  public Error build() {
    final Throwable cause = exception;
    final ErrorType type = errorType;
    final String desc = description, detailed = detailedDescription, failing = failingComponent;
    final Message message = errorMessage;
    final List<Error> children = new ArrayList<>(errors);
    return new Error() {
      public String getDescription() { return desc; }
      public String getDetailedDescription() { return detailed; }
      public String getFailingComponent() { return failing; }
      public ErrorType getErrorType() { return type; }
      public Throwable getCause() { return cause; }
      public Message getErrorMessage() { return message; }
      public List<Error> getChildErrors() { return children; }
      public String toString() { return type + ": " + detailed; }
    };
  }
}
