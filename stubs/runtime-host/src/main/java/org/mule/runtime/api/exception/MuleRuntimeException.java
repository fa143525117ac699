// Stand-in for the runtime host type org.mule.runtime.api.exception.MuleRuntimeException: called members only.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;
public class MuleRuntimeException extends RuntimeException {
  public MuleRuntimeException(I18nMessage message) { super(message == null ? null : message.getMessage()); }
  public MuleRuntimeException(I18nMessage message, Throwable cause) { super(message == null ? null : message.getMessage(), cause); }
  public MuleRuntimeException(Throwable cause) { super(cause); }
  public MuleRuntimeException(String message) { super(message); }
  public MuleRuntimeException(String message, Throwable cause) { super(message, cause); }
}
