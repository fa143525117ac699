// Stand-in for the runtime host's unchecked exception base.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleRuntimeException extends RuntimeException {
  public MuleRuntimeException(String message) { super(message); }
  public MuleRuntimeException(String message, Throwable cause) { super(message, cause); }
  public MuleRuntimeException(Throwable cause) { super(cause); }
  public MuleRuntimeException(I18nMessage message, Throwable cause) { super(message.getMessage(), cause); }
}
