/*
 * Expression function taking one step name and returning what getErrorForStep gives for the record
 * that BatchUtils.getRecord finds in the binding context, typed as BatchError.
 */
package com.garletia.mule.runtime.module.batch.internal.el.dw;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.FunctionParameter;

public class ErrorForStepFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    // parameters[0] holds the single declared stepName; a non-String value fails the cast with
    // ClassCastException.
    return BatchUtils.getRecord(context).getErrorForStep((String) parameters[0]);
  }

  @Override
  public Optional<DataType> returnType() {
    return Optional.of(DataType.fromType(BatchError.class));
  }

  @Override
  public List<FunctionParameter> parameters() {
    return List.of(new FunctionParameter("stepName", DataType.STRING));
  }
}
