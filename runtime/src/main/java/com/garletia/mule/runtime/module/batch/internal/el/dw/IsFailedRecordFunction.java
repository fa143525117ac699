/*
 * Gives expressions a zero-argument boolean function that reports whether the current record has
 * errors. The record comes from BatchUtils using the evaluation's binding context. The provider
 * binds it as isFailedRecord.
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

/**
 * Returns true is the record has failed, false otherwise.
 *
 * @see RecordContext#hasErrors()
 */
public class IsFailedRecordFunction implements ExpressionFunction {

  @Override
  public Object call(Object[] parameters, BindingContext context) {
    // Returns hasErrors unchanged, whereas IsSuccessfulRecordFunction returns its negation.
    return BatchUtils.getRecord(context).hasErrors();
  }

  @Override
  public Optional<DataType> returnType() {
    // The BOOLEAN type lets expressions use the result directly in conditions.
    return Optional.of(DataType.BOOLEAN);
  }

  @Override
  public List<FunctionParameter> parameters() {
    // No declared parameters, so call never reads its parameters array.
    return Collections.emptyList();
  }
}
