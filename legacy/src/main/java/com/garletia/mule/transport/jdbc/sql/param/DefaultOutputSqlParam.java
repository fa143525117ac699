/*
 * Output-only parameter identified by a name, alongside the position and type from the base class.
 */
package com.garletia.mule.transport.jdbc.sql.param;

import com.garletia.mule.transport.jdbc.sql.type.SqlType;

import org.apache.commons.lang.Validate;

public class DefaultOutputSqlParam extends AbstractSqlParam implements OutputSqlParam
{

    private final String name;

    public DefaultOutputSqlParam(String name, SqlType type, int index)
    {
        super(index, type);
        // A null or empty name throws IllegalArgumentException.
        Validate.notEmpty(name);
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

}
