// Stand-in for the runtime host type org.mule.runtime.core.api.el.ExpressionManagerSession: called members only.
package org.mule.runtime.core.api.el;

import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.metadata.TypedValue;
public interface ExpressionManagerSession extends AutoCloseable {
  TypedValue<?> evaluate(String expression);
  TypedValue<?> evaluate(CompiledExpression expression);
  @Override void close();
}
