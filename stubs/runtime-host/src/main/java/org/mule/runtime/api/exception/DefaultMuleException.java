// Stand-in for the runtime host's default checked exception.
package org.mule.runtime.api.exception;

public class DefaultMuleException extends MuleException {
  public DefaultMuleException(String message) { super(message); }
  public DefaultMuleException(String message, Throwable cause) { super(message, cause); }
  public DefaultMuleException(Throwable cause) { super(cause); }
}
