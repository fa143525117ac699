/*
 * Base for SQL parameters holding a position and a type, both fixed at construction.
 */
package com.garletia.mule.transport.jdbc.sql.param;

import com.garletia.mule.transport.jdbc.sql.type.SqlType;

import org.apache.commons.lang.Validate;

public abstract class AbstractSqlParam implements SqlParam
{

    private final int index;

    private final SqlType sqlType;

    public AbstractSqlParam(int index, SqlType type)
    {
        super();
        this.sqlType = type;
        // Positions start at one, so zero or below throws IllegalArgumentException, while the type
        // is not checked.
        Validate.isTrue(index > 0);
        this.index = index;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    @Override
    public SqlType getType()
    {
        return sqlType;
    }

}
