/*
 * Zero-argument expression function returning the getStepErrors map of the record
 * BatchUtils.getRecord finds in the binding context.
 */
package com.garletia.mule.runtime.module.batch.internal.el.dw;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.FunctionParameter;

public class GetStepErrorsFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    return BatchUtils.getRecord(context).getStepErrors();
  }

  @Override
  public Optional<DataType> returnType() {
    // Declared as a Map with String keys and BatchError values so expressions get typed entries;
    // call returns the record's map as is, with no conversion here.
    return Optional.of(DataType.builder().mapType(Map.class).keyType(String.class).valueType(BatchError.class).build());
  }

  @Override
  public List<FunctionParameter> parameters() {
    return Collections.emptyList();
  }
}
