// Stand-in for the runtime host's core message catalogue: the messages the object stores raise.
package org.mule.runtime.core.api.config.i18n;

import org.mule.runtime.api.i18n.I18nMessage;

public class CoreMessages {

  public static I18nMessage objectAlreadyExists(Object key) {
    return new I18nMessage("There is already an object stored under the key \"" + key + "\"");
  }

  public static I18nMessage objectNotFound(Object key) {
    return new I18nMessage("No object found for the key \"" + key + "\"");
  }
}
