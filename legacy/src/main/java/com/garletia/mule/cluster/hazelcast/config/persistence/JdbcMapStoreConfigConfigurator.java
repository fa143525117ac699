package com.garletia.mule.cluster.hazelcast.config.persistence;

import com.garletia.mule.cluster.hazelcast.persistence.JdbcMapStore;
import com.garletia.mule.cluster.hazelcast.persistence.query.DatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.cluster.hazelcast.persistence.query.DefaultDatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.cluster.hazelcast.persistence.query.MicrosoftSqlDatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.cluster.hazelcast.persistence.query.MySqlDatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.cluster.hazelcast.persistence.query.PostgreSqlDatabaseStoreQueryBuilderStrategy;
import com.garletia.mule.cluster.hazelcast.persistence.query.QueryBuilderStrategyEnum;
import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.core.MapStoreFactory;

import org.mule.api.serialization.ObjectSerializer;

/**
 * Attaches a write-through JDBC map store to every map without a config of its own.
 */
public final class JdbcMapStoreConfigConfigurator
{
    private JdbcMapStoreConfigConfigurator()
    {
    }

    public static void configure(Config config, final String jdbcUrl, String driverClassName, final String username, final String password,
                                 String queryStrategy, final ObjectSerializer serializer)
    {
        try
        {
            // Initializing the class runs the driver's static registration with DriverManager. The
            // context class loader lets a driver from the application's classpath be found.
            Class.forName(driverClassName, true, Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException("JDBC driver not found: " + driverClassName, e);
        }
        // Resolved here so an unknown strategy fails during configuration, not when the first map
        // is created.
        final DatabaseStoreQueryBuilderStrategy queries = strategyFor(queryStrategy);

        // Finds or creates the "*" config; maps matched by a more specific name, such as the
        // gateway policies pattern, get no store.
        MapConfig mapConfig = config.getMapConfig("*");
        MapStoreConfig mapStoreConfig = new MapStoreConfig();
        mapStoreConfig.setEnabled(true);
        // A delay of 0 makes it write-through: every put calls store before returning.
        mapStoreConfig.setWriteDelaySeconds(0);
        // One JdbcMapStore per map; all share the same query strategy and serializer instances.
        mapStoreConfig.setFactoryImplementation((MapStoreFactory<Object, Object>) (mapName, properties) -> new JdbcMapStore(jdbcUrl, username, password, queries, serializer));
        mapConfig.setMapStoreConfig(mapStoreConfig);
    }

    /**
     * The dialect named by a {@link QueryBuilderStrategyEnum} strategy name (case-insensitive).
     */
    static DatabaseStoreQueryBuilderStrategy strategyFor(String queryStrategy)
    {
        // The match ignores case; a null name matches nothing and ends in the exception below.
        for (QueryBuilderStrategyEnum strategy : QueryBuilderStrategyEnum.values())
        {
            if (strategy.getStrategyName().equalsIgnoreCase(queryStrategy))
            {
                switch (strategy)
                {
                    case MYSQL:
                        return new MySqlDatabaseStoreQueryBuilderStrategy();
                    case POSTGRESQL:
                        return new PostgreSqlDatabaseStoreQueryBuilderStrategy();
                    case MSSQL:
                        return new MicrosoftSqlDatabaseStoreQueryBuilderStrategy();
                    // Covers enum constants without a dedicated dialect.
                    default:
                        return new DefaultDatabaseStoreQueryBuilderStrategy();
                }
            }
        }
        throw new IllegalArgumentException("Unknown query strategy: " + queryStrategy);
    }
}
