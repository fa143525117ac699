/*
 * Gives expressions a zero-argument function that looks up the current record through BatchUtils
 * from the evaluation's binding context and returns its first BatchError. The provider binds it as
 * getFirstError.
 */
package com.garletia.mule.runtime.module.batch.internal.el.dw;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.FunctionParameter;

/**
 * Returns the first error found for the given record.
 *
 * @see RecordContext#getFirstError()
 */
public class GetFirstErrorFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    // The record is looked up again on every call, so the result reflects the record's state at
    // evaluation time.
    return BatchUtils.getRecord(context).getFirstError();
  }

  @Override
  public Optional<DataType> returnType() {
    return Optional.of(DataType.fromType(BatchError.class));
  }

  @Override
  public List<FunctionParameter> parameters() {
    // No declared parameters, so call never reads its parameters array.
    return Collections.emptyList();
  }
}
