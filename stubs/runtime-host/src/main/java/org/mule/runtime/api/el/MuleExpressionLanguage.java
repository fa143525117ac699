// Stand-in for the runtime host's expression language.
package org.mule.runtime.api.el;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

public interface MuleExpressionLanguage {

  TypedValue<?> evaluate(String expression, BindingContext context);

  TypedValue<?> evaluate(String expression, DataType expectedOutputType, BindingContext context);
}
