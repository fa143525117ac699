package com.garletia.mule.transport.jdbc.sql.generator;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;
import com.garletia.mule.transport.jdbc.sql.type.SqlType;

import java.util.regex.Matcher;

public class DefaultSqlGenerator implements SqlGenerator
{

    @Override
    public String generate(SqlCommand sqlCommand, InputSqlParamEvaluator inputSqlParamEvaluators)
    {
        String sql = sqlCommand.getSqlText();
        for (InputSqlParam param : sqlCommand.getInputParams())
        {
            Object value = inputSqlParamEvaluators.evaluate(param);
            // Quote the replacement so '$' and '\' in values are inserted literally
            sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(this.convertValueToSqlFormat(param.getType(), value)));
        }
        return sql;
    }

    protected String convertValueToSqlFormat(SqlType type, Object value)
    {
        return type.valueToString(value);
    }
}
