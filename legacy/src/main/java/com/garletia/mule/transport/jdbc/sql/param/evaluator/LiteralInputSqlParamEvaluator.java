/*
 * Returns the parameter's raw value string unchanged, with no lookup or evaluation.
 */
package com.garletia.mule.transport.jdbc.sql.param.evaluator;

import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;

public class LiteralInputSqlParamEvaluator implements InputSqlParamEvaluator
{

    @Override
    public Object evaluate(InputSqlParam param)
    {
        return param.getValue();
    }

}
