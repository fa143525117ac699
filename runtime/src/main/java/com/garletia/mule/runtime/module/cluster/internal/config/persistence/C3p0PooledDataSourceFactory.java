/*
 * Builds a c3p0 ComboPooledDataSource from a JdbcMapStoreDataSourceConfiguration. URL, driver,
 * user and password come from the configuration's getters, while the data source name and pool
 * tuning come from its cluster Properties under the mule.cluster.c3p0 keys. Retry attempts and
 * retry delay always receive a value, either from the properties or from the class defaults. Every
 * other setting is applied only when present, so c3p0's own defaults otherwise remain.
 */
package com.garletia.mule.runtime.module.cluster.internal.config.persistence;

import static org.apache.commons.lang3.math.NumberUtils.createInteger;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * C3P0 implementation of {@link JdbcDataSourceFactory}.
 */
public class C3p0PooledDataSourceFactory implements JdbcDataSourceFactory
{

    /**
     * Property keys read from the cluster Properties. All of them except the name key must hold
     * integer text.
     */
    public static final String JDBC_CLUSTER_STORE_C3P0_INITIAL_POOL_SIZE = "mule.cluster.c3p0.jdbcstoreinitialpoolsize";
    public static final String JDBC_CLUSTER_STORE_C3P0_MAX_IDLE_TIME = "mule.cluster.c3p0.jdbcstoremaxidletime";
    public static final String JDBC_CLUSTER_STORE_C3P0_MAX_POOL_SIZE = "mule.cluster.c3p0.jdbcstoremaxpoolsize";
    public static final String JDBC_CLUSTER_STORE_C3P0_MIN_POOL_SIZE = "mule.cluster.c3p0.jdbcstoreminpoolsize";
    public static final String JDBC_CLUSTER_STORE_C3P0_DATASOURCE_NAME = "mule.cluster.c3p0.jdbcstorename";
    public static final String JDBC_CLUSTER_STORE_C3P0_ACQUIRE_RETRY_ATTEMPTS = "mule.cluster.c3p0.jdbcstoreacquireretryattempts";
    public static final String JDBC_CLUSTER_STORE_C3P0_ACQUIRE_RETRY_DELAY = "mule.cluster.c3p0.jdbcstoreacquireretrydelay";
    public static final String DEFAULT_DATASOURCE_NAME = "DEFAULT_DATASOURCE_NAME";
    /**
     * Fallbacks used when the retry properties are absent: 5 attempts, and a delay of 1000, which
     * c3p0 reads as milliseconds.
     */
    private static final int DEFAULT_ACQUIRE_RETRY_ATTEMPTS = 5;
    private static final int DEFAULT_ACQUIRE_RETRY_DELAY = 1000;

    @Override
    public DataSource createDataSource(JdbcMapStoreDataSourceConfiguration dataSourceConfiguration) throws PropertyVetoException
    {
        Properties clusterProperties = dataSourceConfiguration.getClusterProperties();

        String dataSourceNameProperty = clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_DATASOURCE_NAME);
        // createInteger returns null for a missing property and throws NumberFormatException for
        // text it cannot parse. It decodes like Integer.decode, so "0x10" gives 16 and "010" gives
        // 8, not 10.
        Integer initialPoolSizeProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_INITIAL_POOL_SIZE));
        Integer maxIdleTimeProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_MAX_IDLE_TIME));
        Integer maxPoolSizeProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_MAX_POOL_SIZE));
        Integer minPoolSizeProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_MIN_POOL_SIZE));
        Integer acquireRetryAttemptsProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_ACQUIRE_RETRY_ATTEMPTS));
        Integer acquireRetryDelayProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_ACQUIRE_RETRY_DELAY));

        // The pool name falls back to DEFAULT_DATASOURCE_NAME when no name property is set.
        ComboPooledDataSource comboPooledDataSource = new ComboPooledDataSource(getDataSourceName(dataSourceNameProperty));
        comboPooledDataSource.setAcquireRetryAttempts(acquireRetryAttemptsProperty != null ? acquireRetryAttemptsProperty : DEFAULT_ACQUIRE_RETRY_ATTEMPTS);
        comboPooledDataSource.setAcquireRetryDelay(acquireRetryDelayProperty != null ? acquireRetryDelayProperty : DEFAULT_ACQUIRE_RETRY_DELAY);

        // Null checks on this and the following settings leave c3p0's defaults in place rather
        // than passing null. setDriverClass can throw PropertyVetoException, which the method
        // declares.
        if (dataSourceConfiguration.getDriverClassName() != null)
        {
            comboPooledDataSource.setDriverClass(dataSourceConfiguration.getDriverClassName());
        }
        if (initialPoolSizeProperty != null)
        {
            comboPooledDataSource.setInitialPoolSize(initialPoolSizeProperty);
        }
        if (dataSourceConfiguration.getJdbcUrl() != null)
        {
            comboPooledDataSource.setJdbcUrl(dataSourceConfiguration.getJdbcUrl());
        }
        if (maxIdleTimeProperty != null)
        {
            comboPooledDataSource.setMaxIdleTime(maxIdleTimeProperty);
        }
        if (maxPoolSizeProperty != null)
        {
            comboPooledDataSource.setMaxPoolSize(maxPoolSizeProperty);
        }
        if (minPoolSizeProperty != null)
        {
            comboPooledDataSource.setMinPoolSize(minPoolSizeProperty);
        }
        if (dataSourceConfiguration.getPassword() != null)
        {
            comboPooledDataSource.setPassword(dataSourceConfiguration.getPassword());
        }
        if (dataSourceConfiguration.getUsername() != null)
        {
            comboPooledDataSource.setUser(dataSourceConfiguration.getUsername());
        }

        return comboPooledDataSource;
    }

    /**
     * Maps a null name to DEFAULT_DATASOURCE_NAME. Any non-null name, including an empty one, is
     * kept as given.
     */
    private String getDataSourceName(String dataSourceName)
    {
        return dataSourceName == null ? DEFAULT_DATASOURCE_NAME : dataSourceName;
    }
}
