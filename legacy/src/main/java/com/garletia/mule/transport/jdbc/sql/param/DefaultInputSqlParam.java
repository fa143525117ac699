/*
 * Input-only parameter holding a raw value and the evaluation mode that picks how an evaluator
 * turns that value into the bound object.
 */
package com.garletia.mule.transport.jdbc.sql.param;

import com.garletia.mule.transport.jdbc.sql.type.SqlType;

import org.apache.commons.lang.Validate;

public class DefaultInputSqlParam extends AbstractSqlParam implements InputSqlParam
{

    private final String value;

    private final InputSqlParamEvaluationMode paramEvaluationMode;

    public DefaultInputSqlParam(String value, InputSqlParamEvaluationMode evaluationMode, SqlType type, int index)
    {
        super(index, type);

        // Unlike the mode, the value is not checked and may be null or empty.
        this.value = value;
        Validate.notNull(evaluationMode);
        this.paramEvaluationMode = evaluationMode;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public InputSqlParamEvaluationMode getParamEvaluationMode()
    {
        return paramEvaluationMode;
    }

}
