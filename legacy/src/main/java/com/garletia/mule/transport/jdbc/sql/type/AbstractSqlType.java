package com.garletia.mule.transport.jdbc.sql.type;

/**
 * Base of the SQL types: a name (as written in parameter expressions) and a java.sql.Types id; the string form is
 * the value's own unless a type says otherwise.
 */
public abstract class AbstractSqlType implements SqlType
{
    private final String name;
    private final int id;

    public AbstractSqlType(String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public String valueToString(Object value)
    {
        // A null value becomes the text "null". Types that need quoting or formatting override
        // this method.
        return String.valueOf(value);
    }
}
