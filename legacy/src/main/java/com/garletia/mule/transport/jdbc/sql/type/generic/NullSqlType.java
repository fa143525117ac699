/*
 * SQL type named NULL with id Types.NULL; the parameter parser gives it to single-field
 * parameters.
 */
package com.garletia.mule.transport.jdbc.sql.type.generic;

import com.garletia.mule.transport.jdbc.sql.type.AbstractSqlType;

import java.sql.Types;

public class NullSqlType extends AbstractSqlType
{
    public NullSqlType()
    {
        super("NULL", Types.NULL);
    }
}
