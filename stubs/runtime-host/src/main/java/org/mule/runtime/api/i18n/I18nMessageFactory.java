// Stand-in for the runtime host type org.mule.runtime.api.i18n.I18nMessageFactory: called members only.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {
  public static I18nMessage createStaticMessage(String message) { return new I18nMessage(message); }
  public static I18nMessage createStaticMessage(String message, Object... args) { return new I18nMessage(String.format(message, args)); }
}
