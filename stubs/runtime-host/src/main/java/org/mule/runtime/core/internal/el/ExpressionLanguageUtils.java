// Stand-in for the runtime host type org.mule.runtime.core.internal.el.ExpressionLanguageUtils: called members only.
package org.mule.runtime.core.internal.el;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.el.ExpressionLanguage;
public final class ExpressionLanguageUtils {
  private ExpressionLanguageUtils() {}
  public static CompiledExpression compile(String expression, ExpressionLanguage expressionLanguage) {
    return expressionLanguage.compile(expression, BindingContext.builder().build());
  }
}
