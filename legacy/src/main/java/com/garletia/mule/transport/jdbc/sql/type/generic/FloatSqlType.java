/*
 * SQL type named FLOAT with id java.sql.Types.FLOAT, registered by GenericSqlTypeParser.
 */
package com.garletia.mule.transport.jdbc.sql.type.generic;

import com.garletia.mule.transport.jdbc.sql.type.AbstractSqlType;

import java.sql.Types;

public class FloatSqlType extends AbstractSqlType
{
    public FloatSqlType()
    {
        super("FLOAT", Types.FLOAT);
    }
}
