package com.garletia.mule.runtime.module.batch.internal.el.dw;

import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.FunctionParameter;

/**
 * Function that takes the given running step and returns the exception that caused the failure if the step was unsuccessful
 * and null otherwise.
 *
 * @see RecordContext#getExceptionForStep
 * @deprecated since 4.11. Use {@link ErrorForStepFunction} instead.
 */
@Deprecated(since = "4.11", forRemoval = true)
public class ExceptionForStepFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    // Expects one String argument, the step name; any other type makes the cast throw.
    return BatchUtils.getRecord(context).getExceptionForStep((String) parameters[0]);
  }

  @Override
  public Optional<DataType> returnType() {
    // Declared as a plain Exception, whatever the subtype the record actually holds.
    return Optional.of(DataType.fromType(Exception.class));
  }

  @Override
  public List<FunctionParameter> parameters() {
    // A single stepName parameter, read positionally as parameters[0].
    return Arrays.asList(new FunctionParameter("stepName", DataType.STRING));
  }
}
