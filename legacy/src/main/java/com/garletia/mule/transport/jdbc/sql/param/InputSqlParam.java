/*
 * Input parameter exposing its raw value and how that value is evaluated.
 */
package com.garletia.mule.transport.jdbc.sql.param;

public interface InputSqlParam extends SqlParam
{
    String getValue();

    InputSqlParamEvaluationMode getParamEvaluationMode();

}
