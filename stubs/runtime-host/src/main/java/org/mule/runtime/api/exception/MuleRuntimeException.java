// Stand-in for the runtime host's unchecked exception base.
package org.mule.runtime.api.exception;

public class MuleRuntimeException extends RuntimeException {
  public MuleRuntimeException(String message) { super(message); }
  public MuleRuntimeException(String message, Throwable cause) { super(message, cause); }
  public MuleRuntimeException(Throwable cause) { super(cause); }
}
