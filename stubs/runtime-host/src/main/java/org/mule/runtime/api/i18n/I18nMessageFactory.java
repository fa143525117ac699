// Stand-in for the runtime host's message factory: a static message is the given text.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

  public static I18nMessage createStaticMessage(String message, Object... args) {
    return new I18nMessage(args.length == 0 ? message : String.format(message, args));
  }
}
