// Stand-in for the runtime host type org.mule.runtime.api.i18n.I18nMessage: called members only.
package org.mule.runtime.api.i18n;

public class I18nMessage implements java.io.Serializable {
  private final String message;
  public I18nMessage(String message) { this.message = message; }
  public String getMessage() { return message; }
  @Override public String toString() { return message; }
}
