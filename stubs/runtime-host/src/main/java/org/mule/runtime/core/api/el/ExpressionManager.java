// Stand-in for the runtime host's ExpressionManager: the expression manager.
package org.mule.runtime.core.api.el;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
public interface ExpressionManager {
  boolean isExpression(String expression);
  boolean isValid(String expression);
  TypedValue<?> evaluate(String expression, CoreEvent event);
  TypedValue<?> evaluate(String expression, BindingContext context);
  boolean evaluateBoolean(String expression, CoreEvent event, ComponentLocation location);
  void addGlobalBindings(BindingContext bindingContext);
}
