/*
 * Wraps an Exception in an ERROR request so a failure can travel as a serializable debugger
 * request. getError hands back the same exception object that was passed in.
 */
package com.garletia.mule.debugger.request;

import java.util.Objects;

public class ErrorRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = 6425413467015207657L;

  private final Exception exception;

  public ErrorRequest (Exception exception) {
    this.exception = exception;
  }

  @Override
  public DebugOperation getOperation() {
    return DebugOperation.ERROR;
  }

  public Exception getError() {
    return exception;
  }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ErrorRequest that = (ErrorRequest) o;
        // Throwable does not override equals, so this compares exceptions by identity: two
        // requests built from distinct exceptions with the same message are not equal.
        return Objects.equals(exception, that.exception);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), exception);
    }
}
