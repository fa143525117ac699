package com.garletia.mule.runtime.module.batch.internal.el.dw;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.FunctionParameter;

/**
 * Function that takes the given running step and returns the error that caused the failure if the step was unsuccessful
 * and null otherwise.
 *
 * @see RecordContext#getErrorForStep
 */
public class ErrorForStepFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    // Expects exactly one argument, the step name; the cast fails if the expression passes a value
    // that is not a String.
    return BatchUtils.getRecord(context).getErrorForStep((String) parameters[0]);
  }

  @Override
  public Optional<DataType> returnType() {
    // Declares a BatchError result, though the record method can return null for a step that did
    // not fail.
    return Optional.of(DataType.fromType(BatchError.class));
  }

  @Override
  public List<FunctionParameter> parameters() {
    // One String parameter named stepName; call reads it as parameters[0].
    return List.of(new FunctionParameter("stepName", DataType.STRING));
  }
}
