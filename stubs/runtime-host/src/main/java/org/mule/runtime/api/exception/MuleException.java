// Stand-in for the runtime host type org.mule.runtime.api.exception.MuleException: called members only.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;
public abstract class MuleException extends Exception {
  private I18nMessage i18nMessage;
  public MuleException() { super(); }
  public MuleException(I18nMessage message) { super(message == null ? null : message.getMessage()); this.i18nMessage = message; }
  public MuleException(I18nMessage message, Throwable cause) { super(message == null ? null : message.getMessage(), cause); this.i18nMessage = message; }
  public MuleException(Throwable cause) { super(cause); }
  protected MuleException(String message) { super(message); }
  protected MuleException(String message, Throwable cause) { super(message, cause); }
  public I18nMessage getI18nMessage() { return i18nMessage; }
  /** Whether full exception details are logged (system property mule.verbose.exceptions). */
  public static boolean isVerboseExceptions() { return Boolean.getBoolean("mule.verbose.exceptions"); }
  /** The message with the causes below it, one line each. */
  public String getDetailedMessage() {
    StringBuilder sb = new StringBuilder(String.valueOf(getMessage()));
    for (Throwable cause = getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
      sb.append(System.lineSeparator()).append("  caused by ").append(cause);
    }
    return sb.toString();
  }
}
