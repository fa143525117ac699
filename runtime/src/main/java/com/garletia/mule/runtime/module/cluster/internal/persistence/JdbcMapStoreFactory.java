/*
 * Builds a JdbcMapStore for each Hazelcast map that requests one. The constructors only record the
 * settings and build a data source configuration; the data source itself is created on the first
 * newMapStore call through a factory class chosen by that configuration, then cached and shared by
 * every later store. Each call also picks a SQL dialect strategy from the configured name and
 * passes both to a new JdbcMapStore, which creates the map's table. Any failure while doing so is
 * reported with the driver class and JDBC URL.
 */
package com.garletia.mule.runtime.module.cluster.internal.persistence;

import com.hazelcast.map.MapLoader;
import com.hazelcast.map.MapStoreFactory;
import com.garletia.mule.runtime.module.cluster.internal.config.persistence.JdbcDataSourceFactory;
import com.garletia.mule.runtime.module.cluster.internal.config.persistence.JdbcMapStoreDataSourceConfiguration;
import com.garletia.mule.runtime.module.cluster.internal.persistence.query.DatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.runtime.module.cluster.internal.persistence.query.DefaultDatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.runtime.module.cluster.internal.persistence.query.MicrosoftSqlDatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.runtime.module.cluster.internal.persistence.query.MySqlDatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.runtime.module.cluster.internal.persistence.query.PostgreSqlDatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.runtime.module.cluster.internal.persistence.query.QueryBuilderStrategyEnum;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.Properties;

import javax.sql.DataSource;

import org.mule.runtime.api.serialization.SerializationProtocol;

/**
 * Factory used for creating JDBC MapStores.
 *
 * @param <T> the map value type
 */
public class JdbcMapStoreFactory<T extends Serializable> implements MapStoreFactory<Serializable, T> {

  private final SerializationProtocol serializationProtocol;
  /**
   * Filled lazily by getDataSourceInstance and then reused for every store this factory creates.
   */
  private DataSource comboPooledDataSource;
  /**
   * Compared by exact string equality with the strategy names in QueryBuilderStrategyEnum.
   */
  private String queryStrategy;
  private String tableNameTransformerStrategy;
  private JdbcMapStoreDataSourceConfiguration dataSourceConfiguration;

  public JdbcMapStoreFactory(String jdbcUrl,
                             String driverClassName,
                             String user,
                             String password,
                             String queryStrategy,
                             SerializationProtocol serializationProtocol,
                             String tableNameTransformerStrategy,
                             Properties clusterProperties) {
    this.serializationProtocol = serializationProtocol;
    this.queryStrategy = queryStrategy;
    this.tableNameTransformerStrategy = tableNameTransformerStrategy;
    // Credentials, driver and cluster properties go only into this configuration object, which
    // later selects and feeds the data source factory.
    this.dataSourceConfiguration = getJdbcDataSourceConfiguration(jdbcUrl, user, password, driverClassName, clusterProperties);
  }

  public JdbcMapStoreFactory(String jdbcUrl,
                             String driverClassName,
                             String user,
                             String password,
                             String queryStrategy,
                             SerializationProtocol serializationProtocol,
                             String tableNameTransformerStrategy) {
    // Same as the full constructor with an empty set of cluster properties.
    this(jdbcUrl,
         driverClassName,
         user,
         password,
         queryStrategy,
         serializationProtocol,
         tableNameTransformerStrategy,
         new Properties());

  }

  /**
   * Lists the driver class and URL on separate lines; the user and password are not included.
   */
  public static String getBadConnectionMessage(String driverClass, String url) {
    return String.format("It was not possible to create a connection to the database for storing cluster data. The failing configuration attributes are: \nDriver class: %s \nurl: %s", driverClass, url);
  }

  @Override
  public MapLoader<Serializable, T> newMapStore(String mapName, Properties properties) {
    try {
      return new JdbcMapStore<>(getDataSourceInstance(),
                                mapName,
                                getDatabaseStoreQueryBuilderStrategy(queryStrategy, tableNameTransformerStrategy),
                                serializationProtocol);
    } catch (Exception e) {
      // Every failure here, including an unknown strategy name or a table creation error, is
      // wrapped with the connection message, the original exception kept as its cause.
      throw new RuntimeException(getBadConnectionMessage(this.dataSourceConfiguration.getDriverClassName(),
                                                         this.dataSourceConfiguration.getJdbcUrl()),
                                 e);
    }
  }

  private DataSource getDataSource()
      throws PropertyVetoException {
    try {
      // The data source factory class is loaded by name from the configuration and created through
      // its no-argument constructor.
      Class<JdbcDataSourceFactory> factoryClass = (Class<JdbcDataSourceFactory>) Class.forName(dataSourceConfiguration
          .getFactoryClass());
      JdbcDataSourceFactory factoryInstance = factoryClass.newInstance();
      return factoryInstance.createDataSource(dataSourceConfiguration);
    } catch (Exception e) {
      // Reflection or creation failures surface as this RuntimeException, which newMapStore wraps
      // again with the connection message.
      throw new RuntimeException("Error creating data source factory", e);
    }
  }

  private DataSource getDataSourceInstance() throws PropertyVetoException {
    // Only the first call creates the data source; later calls return the same instance.
    if (comboPooledDataSource == null) {
      comboPooledDataSource = getDataSource();
    }
    return comboPooledDataSource;
  }

  /**
   * Maps the configured name to one of four dialect strategies, each given the table name
   * transformer setting; null and unrecognized names both throw RuntimeException.
   */
  protected DatabaseStoreQueryBuilderStrategy getDatabaseStoreQueryBuilderStrategy(String strategy,
                                                                                   String fileNameTransformerStrategy) {
    if (strategy != null) {
      DatabaseStoreQueryBuilderStrategy databaseStoreQueryBuilderStrategy;
      if (strategy.equals(QueryBuilderStrategyEnum.MYSQL.getStrategyName())) {
        databaseStoreQueryBuilderStrategy = new MySqlDatabaseStoreQueryBuilderStrategy(fileNameTransformerStrategy);
      } else if (strategy.equals(QueryBuilderStrategyEnum.POSTGRESQL.getStrategyName())) {
        databaseStoreQueryBuilderStrategy = new PostgreSqlDatabaseStoreQueryBuilderStrategy(fileNameTransformerStrategy);
      } else if (strategy.equals(QueryBuilderStrategyEnum.MSSQL.getStrategyName())) {
        databaseStoreQueryBuilderStrategy = new MicrosoftSqlDatabaseStoreQueryBuilderStrategy(fileNameTransformerStrategy);
      } else if (strategy.equals(QueryBuilderStrategyEnum.DEFAULT.getStrategyName())) {
        databaseStoreQueryBuilderStrategy = new DefaultDatabaseStoreQueryBuilderStrategy(fileNameTransformerStrategy);
      } else {
        throw new RuntimeException("Strategy for jdbc store queries not found");
      }
      return databaseStoreQueryBuilderStrategy;
    } else {
      throw new RuntimeException("Strategy for jdbc store queries can't be null");
    }
  }

  /**
   * Copies the connection settings and cluster properties into an immutable configuration through
   * its builder.
   */
  private JdbcMapStoreDataSourceConfiguration getJdbcDataSourceConfiguration(String jdbcStoreUrl,
                                                                             String jdbcStoreUsername,
                                                                             String jdbcStorePassword,
                                                                             String jdbcStoreDriver,
                                                                             Properties clusterProperties) {
    return JdbcMapStoreDataSourceConfiguration.Builder.newInstance()
        .withJdbcUrl(jdbcStoreUrl)
        .withUsername(jdbcStoreUsername)
        .withPassword(jdbcStorePassword)
        .withDriverClassName(jdbcStoreDriver)
        .withClusterProperties(clusterProperties)
        .build();

  }
}
