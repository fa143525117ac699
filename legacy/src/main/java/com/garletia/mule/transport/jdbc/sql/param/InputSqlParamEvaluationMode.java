/*
 * Selects which evaluator DefaultInputSqlParamEvaluator uses to resolve an input parameter's
 * value.
 */
package com.garletia.mule.transport.jdbc.sql.param;

public enum InputSqlParamEvaluationMode
{
    LEGACY, PROPERTY, EXPRESSION, LITERAL
}
