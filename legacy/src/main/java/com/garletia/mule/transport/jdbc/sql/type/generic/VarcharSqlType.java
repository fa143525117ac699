/*
 * SQL type registered as STRING with id Types.VARCHAR, which renders values wrapped in single
 * quotes.
 */
package com.garletia.mule.transport.jdbc.sql.type.generic;

import com.garletia.mule.transport.jdbc.sql.type.AbstractSqlType;

import java.sql.Types;

public class VarcharSqlType extends AbstractSqlType
{
    public VarcharSqlType()
    {
        super("STRING", Types.VARCHAR);
    }

    @Override
    public String valueToString(Object value)
    {
        // Example: 42 becomes '42'; a null value throws NullPointerException.
        return "'" + value.toString() + "'";
    }
}
