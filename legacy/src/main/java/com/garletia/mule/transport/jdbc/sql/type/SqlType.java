package com.garletia.mule.transport.jdbc.sql.type;

/**
 * 
 * Represents a SQL type. It provides an interface to obtain the enum values from
 * {@link java.sql.Types} as well as a representation that can be used to setup the
 * types of parameterized statements
 */
public interface SqlType
{
    
    /**
     * Key under which GenericSqlTypeParser registers the type; lookups upper-case the input, so
     * names should be upper case.
     */
    String getName();
    
    /**
     * A java.sql.Types constant, or a vendor-specific id.
     */
    int getId();

    /**
     * String representation of value received by parameter following the rules of the specific sql type
     * 
     * @param value
     * @return a String representation of the value passed.
     */
    String valueToString(Object value);
}
