/*
 * Common view of any SQL parameter: its position and SQL type.
 */
package com.garletia.mule.transport.jdbc.sql.param;

import com.garletia.mule.transport.jdbc.sql.type.SqlType;

public interface SqlParam
{
    int getIndex();

    SqlType getType();
}
