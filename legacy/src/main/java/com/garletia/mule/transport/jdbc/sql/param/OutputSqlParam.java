/*
 * Output parameter, distinguished from other parameters by a name.
 */
package com.garletia.mule.transport.jdbc.sql.param;

public interface OutputSqlParam extends SqlParam
{
    String getName();
}
