/*
 * Builds a c3p0 ComboPooledDataSource for the JDBC cluster store from two sources: connection
 * settings (driver, URL, user, password) taken from the configuration object, and pool tuning read
 * as strings from its cluster properties. Each value is applied only when present, so anything
 * left unset keeps c3p0's own default.
 */
package com.garletia.mule.runtime.module.cluster.internal.config.persistence;

import static org.apache.commons.lang3.math.NumberUtils.createInteger;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.util.Properties;

import javax.sql.DataSource;

public class C3p0PooledDataSourceFactory implements JdbcDataSourceFactory {

  /**
   * Keys looked up in the cluster properties; the four pool-size and idle-time values must parse
   * as integers.
   */
  public static final String JDBC_CLUSTER_STORE_C3P0_INITIAL_POOL_SIZE = "mule.cluster.c3p0.jdbcstoreinitialpoolsize";
  public static final String JDBC_CLUSTER_STORE_C3P0_MAX_IDLE_TIME = "mule.cluster.c3p0.jdbcstoremaxidletime";
  public static final String JDBC_CLUSTER_STORE_C3P0_MAX_POOL_SIZE = "mule.cluster.c3p0.jdbcstoremaxpoolsize";
  public static final String JDBC_CLUSTER_STORE_C3P0_MIN_POOL_SIZE = "mule.cluster.c3p0.jdbcstoreminpoolsize";
  public static final String JDBC_CLUSTER_STORE_C3P0_DATASOURCE_NAME = "mule.cluster.c3p0.jdbcstorename";
  /**
   * Fallback name handed to c3p0 when the name property is not set.
   */
  public static final String DEFAULT_DATASOURCE_NAME = "DEFAULT_DATASOURCE_NAME";

  @Override
  public DataSource createDataSource(JdbcMapStoreDataSourceConfiguration dataSourceConfiguration) throws PropertyVetoException {
    Properties clusterProperties = dataSourceConfiguration.getClusterProperties();
    String dataSourceNameProperty = clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_DATASOURCE_NAME);
    // createInteger returns null for a missing property, which the checks below treat as unset; it
    // decodes like Integer.decode, so "0x10" gives 16, and non-numeric text throws
    // NumberFormatException before any pool is built.
    Integer initialPoolSizeProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_INITIAL_POOL_SIZE));
    Integer maxIdleTimeProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_MAX_IDLE_TIME));
    Integer maxPoolSizeProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_MAX_POOL_SIZE));
    Integer minPoolSizeProperty = createInteger(clusterProperties.getProperty(JDBC_CLUSTER_STORE_C3P0_MIN_POOL_SIZE));

    // The constructor argument is the c3p0 configuration name; getDataSourceName supplies the
    // default when none is configured.
    ComboPooledDataSource comboPooledDataSource = new ComboPooledDataSource(getDataSourceName(dataSourceNameProperty));

    if (dataSourceConfiguration.getDriverClassName() != null) {
      // setDriverClass is the call that can throw PropertyVetoException, which this method passes
      // on to its caller.
      comboPooledDataSource.setDriverClass(dataSourceConfiguration.getDriverClassName());
    }

    if (initialPoolSizeProperty != null) {
      comboPooledDataSource.setInitialPoolSize(initialPoolSizeProperty);
    }

    if (dataSourceConfiguration.getJdbcUrl() != null) {
      comboPooledDataSource.setJdbcUrl(dataSourceConfiguration.getJdbcUrl());
    }

    if (maxIdleTimeProperty != null) {
      comboPooledDataSource.setMaxIdleTime(maxIdleTimeProperty);
    }

    if (maxPoolSizeProperty != null) {
      comboPooledDataSource.setMaxPoolSize(maxPoolSizeProperty);
    }

    if (minPoolSizeProperty != null) {
      comboPooledDataSource.setMinPoolSize(minPoolSizeProperty);
    }

    if (dataSourceConfiguration.getPassword() != null) {
      comboPooledDataSource.setPassword(dataSourceConfiguration.getPassword());
    }

    if (dataSourceConfiguration.getUsername() != null) {
      comboPooledDataSource.setUser(dataSourceConfiguration.getUsername());
    }

    return comboPooledDataSource;
  }

  /**
   * Only null falls back to the default; an empty string is passed through unchanged.
   */
  private String getDataSourceName(String dataSourceName) {
    return dataSourceName == null ? DEFAULT_DATASOURCE_NAME : dataSourceName;
  }
}
