/*
 * Generic type parser that also accepts RESULTSET alongside the four generic types.
 */
package com.garletia.mule.transport.jdbc.sql.type.oracle;

import com.garletia.mule.transport.jdbc.sql.type.generic.GenericSqlTypeParser;

public class OracleSqlTypeParser extends GenericSqlTypeParser
{
    public OracleSqlTypeParser()
    {
        addType(new ResultsetSqlType());
    }
}
