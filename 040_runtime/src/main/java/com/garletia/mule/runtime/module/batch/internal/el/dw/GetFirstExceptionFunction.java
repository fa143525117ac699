/*
 * Removal-marked counterpart of GetFirstErrorFunction that returns the record's getFirstException
 * result, typed as plain Exception rather than BatchError.
 */
package com.garletia.mule.runtime.module.batch.internal.el.dw;

import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.FunctionParameter;

@Deprecated(since = "4.11", forRemoval = true)
public class GetFirstExceptionFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    // Takes no arguments; only the binding context matters, through the record
    // BatchUtils.getRecord resolves from it.
    return BatchUtils.getRecord(context).getFirstException();
  }

  @Override
  public Optional<DataType> returnType() {
    return Optional.of(DataType.fromType(Exception.class));
  }

  @Override
  public List<FunctionParameter> parameters() {
    return Collections.emptyList();
  }
}
