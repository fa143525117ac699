// Stand-in for the runtime host type org.mule.runtime.core.api.config.i18n.CoreMessages: called members only.
package org.mule.runtime.core.api.config.i18n;

import org.mule.runtime.api.i18n.I18nMessage;
public class CoreMessages {
  public static I18nMessage expressionEvaluationFailed(String reason, String expression) {
    return new I18nMessage("Expression evaluation failed: " + reason + " (" + expression + ")");
  }
}
