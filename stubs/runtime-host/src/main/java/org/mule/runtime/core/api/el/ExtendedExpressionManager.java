// Stand-in for the runtime host type org.mule.runtime.core.api.el.ExtendedExpressionManager: called members only.
package org.mule.runtime.core.api.el;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
public interface ExtendedExpressionManager extends ExpressionManager {
  boolean isExpression(String expression);
  TypedValue<?> evaluate(String expression, CoreEvent event);
  TypedValue<?> evaluate(String expression, CoreEvent event, BindingContext context);
  String parse(String expression, CoreEvent event, ComponentLocation location);
  ExpressionManagerSession openSession(ComponentLocation location, CoreEvent event, BindingContext context);
}
