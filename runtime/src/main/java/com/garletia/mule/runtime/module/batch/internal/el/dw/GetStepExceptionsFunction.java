/*
 * Gives expressions a zero-argument function, marked deprecated for removal, that returns the
 * current record's failures as a map from step name to Exception. The record comes from BatchUtils
 * using the evaluation's binding context. The provider still binds it as getStepExceptions.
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

/**
 * Returns the record's exceptions keyed by the step that caused their failure.
 *
 * @see RecordContext#getStepExceptions()
 * @deprecated since 4.11. Use {@link GetStepErrorsFunction} instead.
 */
@Deprecated(since = "4.11", forRemoval = true)
public class GetStepExceptionsFunction implements ExpressionFunction {

    @Override
    public Object call(Object[] parameters, BindingContext context) {
        // The map from the record is returned as is, with no filtering or conversion here.
        return BatchUtils.getRecord(context).getStepExceptions();
    }

    @Override
    public Optional<DataType> returnType() {
        // Declares a Map with String keys and Exception values, unlike the BatchError-valued map
        // declared by GetStepErrorsFunction.
        return Optional.of(DataType.builder()
                .mapType(Map.class)
                .keyType(String.class)
                .valueType(Exception.class)
                .build());
    }

    @Override
    public List<FunctionParameter> parameters() {
        // Takes no arguments, so the parameters array passed to call is ignored.
        return Collections.emptyList();
    }
}
