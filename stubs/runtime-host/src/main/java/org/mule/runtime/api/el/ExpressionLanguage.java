// Stand-in for the runtime host type org.mule.runtime.api.el.ExpressionLanguage: called members only.
package org.mule.runtime.api.el;

import org.mule.runtime.api.metadata.TypedValue;
public interface ExpressionLanguage {
  TypedValue<?> evaluate(String expression, BindingContext context);
  CompiledExpression compile(String expression, BindingContext context);
}
