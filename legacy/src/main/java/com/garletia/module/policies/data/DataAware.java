/*
 * Lets a bean be given a MapDB database.
 */
package com.garletia.module.policies.data;

import org.mapdb.DB;

public interface DataAware
{
    public void setDatabase(DB database);
}
