// Stand-in for the runtime host type org.mule.runtime.core.api.config.i18n.CoreMessages: called members only.
package org.mule.runtime.core.api.config.i18n;

import org.mule.runtime.api.i18n.I18nMessage;
public class CoreMessages {
  public static I18nMessage expressionEvaluationFailed(String reason, String expression) {
    return new I18nMessage("Expression evaluation failed: " + reason + " (" + expression + ")");
  }
  public static I18nMessage objectAlreadyExists(Object key) {
    return new I18nMessage("There is already an object stored under the key \"" + key + "\"");
  }
  public static I18nMessage objectNotFound(Object key) {
    return new I18nMessage("No object found for the key \"" + key + "\"");
  }
}
