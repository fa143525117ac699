/*
 * Contract for turning a SQL command plus a parameter evaluator into one SQL string.
 */
package com.garletia.mule.transport.jdbc.sql.generator;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;

public interface SqlGenerator
{
    String generate(SqlCommand sqlCommand, InputSqlParamEvaluator inputSqlParamEvaluators);
}
