package com.garletia.mule.runtime.module.cluster.internal.config.persistence;

import java.beans.PropertyVetoException;

import javax.sql.DataSource;

/**
 * Implementors of this interface are able to create a java {@link DataSource} based on the provided configuration.
 */
public interface JdbcDataSourceFactory
{

    /**
     * Creates a java {@link DataSource} with the provided configuration.
     *
     * @param dataSourceConfiguration The configuration bag.
     * @return A java {@link DataSource} which can be used by Hazelcast {@link com.hazelcast.core.MapLoader}.
     * @throws PropertyVetoException If any error creating the datasource happened.
     */
    DataSource createDataSource(JdbcMapStoreDataSourceConfiguration dataSourceConfiguration) throws PropertyVetoException;
}
