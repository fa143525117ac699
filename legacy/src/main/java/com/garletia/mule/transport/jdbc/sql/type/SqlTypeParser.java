/*
 * Contract for resolving a type name into an SqlType.
 */
package com.garletia.mule.transport.jdbc.sql.type;

public interface SqlTypeParser
{

    SqlType parse(String typeName);
}
