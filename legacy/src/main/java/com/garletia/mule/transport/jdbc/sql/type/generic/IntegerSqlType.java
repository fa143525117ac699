/*
 * SQL type registered under the name INT, with id java.sql.Types.INTEGER.
 */
package com.garletia.mule.transport.jdbc.sql.type.generic;

import com.garletia.mule.transport.jdbc.sql.type.AbstractSqlType;

import java.sql.Types;

public class IntegerSqlType extends AbstractSqlType
{
    public IntegerSqlType()
    {
        super("INT", Types.INTEGER);
    }
}
