package com.garletia.mule.transport.jdbc.sql.command.parser;

import com.garletia.mule.transport.jdbc.sql.param.parser.DefaultSqlParamParser;
import com.garletia.mule.transport.jdbc.sql.type.oracle.OracleSqlTypeParser;

/**
 * Parser knowing the generic types plus Oracle's RESULTSET (for cursor output parameters).
 */
public class OracleSqlCommandParserFactory implements SqlCommandParserFactory
{
    @Override
    public SqlCommandParser create()
    {
        // This returns a new parser on every call. The parser keeps no state between parse calls.
        return new SqlCommandParser(new DefaultSqlParamParser(new OracleSqlTypeParser()));
    }
}
