/*
 * Removal-marked counterpart of GetStepErrorsFunction that returns the record's getStepExceptions
 * map instead.
 */
package com.garletia.mule.runtime.module.batch.internal.el.dw;

import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.FunctionParameter;

@Deprecated(since = "4.11", forRemoval = true)
public class GetStepExceptionsFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    return BatchUtils.getRecord(context).getStepExceptions();
  }

  @Override
  public Optional<DataType> returnType() {
    // Declared as a Map with String keys and Exception values, mirroring GetStepErrorsFunction's
    // type with Exception in place of BatchError.
    return Optional.of(DataType.builder().mapType(Map.class).keyType(String.class).valueType(Exception.class).build());
  }

  @Override
  public List<FunctionParameter> parameters() {
    return Collections.emptyList();
  }
}
