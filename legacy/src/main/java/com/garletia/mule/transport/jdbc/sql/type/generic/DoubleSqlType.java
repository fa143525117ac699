/*
 * SQL type named DOUBLE with id java.sql.Types.DOUBLE, registered by GenericSqlTypeParser.
 */
package com.garletia.mule.transport.jdbc.sql.type.generic;

import com.garletia.mule.transport.jdbc.sql.type.AbstractSqlType;

import java.sql.Types;

public class DoubleSqlType extends AbstractSqlType
{
    public DoubleSqlType()
    {
        super("DOUBLE", Types.DOUBLE);
    }
}
