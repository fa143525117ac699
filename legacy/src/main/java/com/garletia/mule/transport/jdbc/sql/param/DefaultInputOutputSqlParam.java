/*
 * Parameter usable as both input and output: it carries a name for the output side, plus a raw
 * value and an evaluation mode that decides how the value is resolved for input.
 */
package com.garletia.mule.transport.jdbc.sql.param;

import com.garletia.mule.transport.jdbc.sql.type.SqlType;

import org.apache.commons.lang.Validate;

public class DefaultInputOutputSqlParam extends AbstractSqlParam implements InputSqlParam, OutputSqlParam
{

    private final String name;

    private final String value;

    private final InputSqlParamEvaluationMode evaluationMode;

    public DefaultInputOutputSqlParam(String name, String value, InputSqlParamEvaluationMode evaluationMode, SqlType type, int index)
    {
        super(index, type);
        // The name must be non-empty and the mode non-null, else IllegalArgumentException is
        // thrown; the value may be null.
        Validate.notEmpty(name);
        this.name = name;
        this.value = value;
        Validate.notNull(evaluationMode);
        this.evaluationMode = evaluationMode;

    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public InputSqlParamEvaluationMode getParamEvaluationMode()
    {
        return evaluationMode;
    }

    @Override
    public String getName()
    {
        return name;
    }

}
