/*
 * Gives expressions a zero-argument function, marked deprecated for removal, that returns the
 * current record's last failure as a plain Exception. The record comes from BatchUtils using the
 * evaluation's binding context. The provider still binds it as getLastException.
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
 * Returns the last exception found for the given record.
 *
 * @see RecordContext#getLastException()
 * @deprecated since 4.11. Use {@link GetLastErrorFunction} instead.
 */
@Deprecated(since = "4.11", forRemoval = true)
public class GetLastExceptionFunction implements ExpressionFunction {

    @Override
    public Object call(Object[] parameters, BindingContext context) {
        return BatchUtils.getRecord(context).getLastException();
    }

    @Override
    public Optional<DataType> returnType() {
        // The declared type is Exception, not BatchError, so expressions see a Java exception
        // rather than the batch error model.
        return Optional.of(DataType.fromType(Exception.class));
    }

    @Override
    public List<FunctionParameter> parameters() {
        // Takes no arguments, so the parameters array passed to call is ignored.
        return Collections.emptyList();
    }
}
