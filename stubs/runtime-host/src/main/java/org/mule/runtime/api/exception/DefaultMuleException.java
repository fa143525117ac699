// Stand-in for the runtime host's general-purpose checked exception.
package org.mule.runtime.api.exception;

public class DefaultMuleException extends MuleException {

  public DefaultMuleException(String message) {
    super(message);
  }

  public DefaultMuleException(Throwable cause) {
    super(cause);
  }
}
