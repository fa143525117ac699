/*
 * SQL type named RESULTSET for cursor results, which cannot be turned into an inline string value.
 */
package com.garletia.mule.transport.jdbc.sql.type.oracle;

import com.garletia.mule.transport.jdbc.sql.type.AbstractSqlType;

public class ResultsetSqlType extends AbstractSqlType
{
    
    public ResultsetSqlType()
    {
        // Oracle cursor type id
        super("RESULTSET", -10);
    }

    @Override
    public String valueToString(Object value) {
        // Any attempt to render it as text fails.
        throw new IllegalArgumentException("Resultset cannot be converted to string value");
    }
}
