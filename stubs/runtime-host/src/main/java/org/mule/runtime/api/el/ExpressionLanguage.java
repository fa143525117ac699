// Stand-in for the runtime host type org.mule.runtime.api.el.ExpressionLanguage: called members only.
package org.mule.runtime.api.el;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
public interface ExpressionLanguage {
  TypedValue<?> evaluate(String expression, BindingContext context);
  TypedValue<?> evaluate(String expression, DataType expectedOutputType, BindingContext context);
  CompiledExpression compile(String expression, BindingContext context);
  /** Checks the script's syntax; a language that cannot check it says so. */
  default org.mule.runtime.api.el.validation.ValidationResult validate(String expression) {
    throw new UnsupportedOperationException("validate");
  }
}
