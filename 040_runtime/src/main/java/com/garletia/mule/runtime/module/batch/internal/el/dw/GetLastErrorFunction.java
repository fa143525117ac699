/*
 * Zero-argument expression function returning getLastError of the record BatchUtils.getRecord
 * finds in the binding context, typed as BatchError.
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

public class GetLastErrorFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    // The parameters array is ignored, matching the empty list parameters() declares.
    return BatchUtils.getRecord(context).getLastError();
  }

  @Override
  public Optional<DataType> returnType() {
    return Optional.of(DataType.fromType(BatchError.class));
  }

  @Override
  public List<FunctionParameter> parameters() {
    return Collections.emptyList();
  }
}
