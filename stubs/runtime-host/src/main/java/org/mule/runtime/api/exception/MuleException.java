// Stand-in for the runtime host's checked exception base.
package org.mule.runtime.api.exception;

public abstract class MuleException extends Exception {
  public MuleException() {}
  public MuleException(String message) { super(message); }
  public MuleException(String message, Throwable cause) { super(message, cause); }
  public MuleException(Throwable cause) { super(cause); }
}
