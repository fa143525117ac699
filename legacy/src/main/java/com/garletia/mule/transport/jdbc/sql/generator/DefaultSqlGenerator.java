/*
 * Builds the final SQL text by evaluating each input parameter of a command, in list order, and
 * splicing its string form into the command's text in place of question-mark placeholders, taken
 * left to right.
 */
package com.garletia.mule.transport.jdbc.sql.generator;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.evaluator.InputSqlParamEvaluator;
import com.garletia.mule.transport.jdbc.sql.type.SqlType;

public class DefaultSqlGenerator implements SqlGenerator
{

    @Override
    public String generate(SqlCommand sqlCommand, InputSqlParamEvaluator inputSqlParamEvaluators)
    {
        String sql = sqlCommand.getSqlText();
        int searchFrom = 0;
        for (InputSqlParam param : sqlCommand.getInputParams())
        {
            Object value = inputSqlParamEvaluators.evaluate(param);
            // Insert the value literally and search for the next placeholder after it
            String sqlValue = this.convertValueToSqlFormat(param.getType(), value);
            int index = sql.indexOf('?', searchFrom);
            if (index >= 0)
            {
                sql = sql.substring(0, index) + sqlValue + sql.substring(index + 1);
                // Moving past the inserted text means a '?' inside a value is never replaced; for
                // example "a=? and b=?" with values "x?y" then "2" gives "a=x?y and b=2".
                searchFrom = index + sqlValue.length();
            }
        }
        return sql;
    }

    protected String convertValueToSqlFormat(SqlType type, Object value)
    {
        return type.valueToString(value);
    }
}
