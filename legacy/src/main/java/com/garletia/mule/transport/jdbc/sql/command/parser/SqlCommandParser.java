package com.garletia.mule.transport.jdbc.sql.command.parser;

import com.garletia.mule.transport.jdbc.sql.command.SqlCommand;
import com.garletia.mule.transport.jdbc.sql.command.SqlCommandType;
import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.OutputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.SqlParam;
import com.garletia.mule.transport.jdbc.sql.param.parser.SqlParamParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a statement with "#[...]" parameter expressions into a SqlCommand: each expression becomes a "?" placeholder
 * and a param at its position (an in/out param is in both lists). The type comes from the first word: select (or
 * with) is a query; insert, update, delete and merge an update; call (also inside "{...}") a stored procedure call.
 */
public class SqlCommandParser
{
    private final SqlParamParser sqlParamParser;

    public SqlCommandParser(SqlParamParser sqlParamParser)
    {
        this.sqlParamParser = sqlParamParser;
    }

    public SqlCommand parse(String statement)
    {
        List<InputSqlParam> inputParams = new ArrayList<InputSqlParam>();
        List<OutputSqlParam> outputParams = new ArrayList<OutputSqlParam>();
        StringBuilder sql = new StringBuilder();
        // JDBC placeholders are numbered from 1 in order of appearance. An in/out param uses one
        // position.
        int position = 1;
        int i = 0;
        while (i < statement.length())
        {
            int start = statement.indexOf("#[", i);
            if (start < 0)
            {
                sql.append(statement.substring(i));
                break;
            }
            // The search starts at the '[' of "#[", so nested brackets, as in "#[map['k']]", close
            // at the matching ']'.
            int end = closingBracket(statement, start + 1);
            sql.append(statement, i, start).append('?');
            // The param parser receives the whole expression, including "#[" and "]".
            SqlParam param = sqlParamParser.parse(statement.substring(start, end + 1), position++);
            if (param instanceof InputSqlParam)
            {
                inputParams.add((InputSqlParam) param);
            }
            // This is not an else-if: an in/out param implements both interfaces and goes into
            // both lists at the same position.
            if (param instanceof OutputSqlParam)
            {
                outputParams.add((OutputSqlParam) param);
            }
            i = end + 1;
        }
        // The text is trimmed so that the type check sees the first word without leading blanks.
        String sqlText = sql.toString().trim();
        return new SqlCommand(sqlText, typeOf(sqlText), inputParams, outputParams);
    }

    private int closingBracket(String statement, int open)
    {
        int depth = 0;
        for (int i = open; i < statement.length(); i++)
        {
            char c = statement.charAt(i);
            if (c == '[')
            {
                depth++;
            }
            else if (c == ']' && --depth == 0)
            {
                return i;
            }
        }
        // This is thrown when the brackets never balance, for example in "#[a[b]".
        throw new IllegalArgumentException("Unclosed parameter expression in: " + statement);
    }

    private SqlCommandType typeOf(String sqlText)
    {
        String text = sqlText.toLowerCase();
        // This strips the escape forms "{call ...}" and "{? = call ...}", so the word that gets
        // checked is call.
        if (text.startsWith("{"))
        {
            text = text.substring(1).trim();
            if (text.startsWith("?"))
            {
                text = text.substring(1).trim();
                text = text.startsWith("=") ? text.substring(1).trim() : text;
            }
        }
        // Only the first whitespace-separated word counts. An empty statement gives UNDEFINED.
        String word = text.split("\\s+", 2)[0];
        if (word.equals("select") || word.equals("with"))
        {
            return SqlCommandType.QUERY;
        }
        if (word.equals("insert") || word.equals("update") || word.equals("delete") || word.equals("merge"))
        {
            return SqlCommandType.UPDATE;
        }
        // This also matches when "(" follows call with no space.
        if (word.equals("call") || word.startsWith("call("))
        {
            return SqlCommandType.STORE_PROCEDURE_CALL;
        }
        return SqlCommandType.UNDEFINED;
    }
}
