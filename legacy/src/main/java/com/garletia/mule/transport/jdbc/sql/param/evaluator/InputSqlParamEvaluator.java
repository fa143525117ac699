package com.garletia.mule.transport.jdbc.sql.param.evaluator;

import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;

public interface InputSqlParamEvaluator
{
    Object evaluate(InputSqlParam param);
}
