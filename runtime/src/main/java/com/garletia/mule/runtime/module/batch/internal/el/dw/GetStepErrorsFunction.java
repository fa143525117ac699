/*
 * Gives expressions a zero-argument function that returns the current record's errors as a map
 * from step name to BatchError. The record comes from BatchUtils using the evaluation's binding
 * context. The provider binds it as getStepErrors.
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

/**
 * Returns the record's {@link BatchError errors} keyed by the step that caused their failure.
 *
 * @see RecordContext#getStepErrors()
 */
public class GetStepErrorsFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    // The map from the record is returned as is, with no filtering or conversion here.
    return BatchUtils.getRecord(context).getStepErrors();
  }

  @Override
  public Optional<DataType> returnType() {
    // Declares a Map with String keys and BatchError values, so the engine can type lookups by
    // step name, such as reading the entry for a given step.
    return Optional.of(DataType.builder()
        .mapType(Map.class)
        .keyType(String.class)
        .valueType(BatchError.class)
        .build());
  }

  @Override
  public List<FunctionParameter> parameters() {
    // No declared parameters, so call never reads its parameters array.
    return Collections.emptyList();
  }
}
