// Stand-in for the runtime host's base checked exception.
package org.mule.runtime.api.exception;

public abstract class MuleException extends Exception {

  protected MuleException() {
    super();
  }

  protected MuleException(String message) {
    super(message);
  }

  protected MuleException(String message, Throwable cause) {
    super(message, cause);
  }

  protected MuleException(Throwable cause) {
    super(cause);
  }
}
