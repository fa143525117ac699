/*
 * Removal-marked variant of ErrorForStepFunction with the same single stepName argument and record
 * lookup, but it returns getExceptionForStep's result, typed as plain Exception.
 */
package com.garletia.mule.runtime.module.batch.internal.el.dw;

import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.FunctionParameter;

@Deprecated(since = "4.11", forRemoval = true)
public class ExceptionForStepFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    return BatchUtils.getRecord(context).getExceptionForStep((String) parameters[0]);
  }

  @Override
  public Optional<DataType> returnType() {
    return Optional.of(DataType.fromType(Exception.class));
  }

  @Override
  public List<FunctionParameter> parameters() {
    // Arrays.asList gives a fixed-size list of the one stepName parameter; call reads it as
    // parameters[0] and casts it to String.
    return Arrays.asList(new FunctionParameter("stepName", DataType.STRING));
  }
}
