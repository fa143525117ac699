// Stand-in for the runtime host's ExpressionFunction.
package org.mule.runtime.api.el;

import java.util.List;
import java.util.Optional;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.FunctionParameter;
public interface ExpressionFunction {
  Object call(Object[] parameters, BindingContext context);
  Optional<DataType> returnType();
  List<FunctionParameter> parameters();
}
