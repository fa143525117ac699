/*
 * Carries the JDBC connection settings and cluster Properties used to create a store's DataSource.
 * Instances come only from the nested Builder, and the class exposes getters but no setters. build
 * reads the data source factory class name from the cluster properties, and getFactoryClass falls
 * back to C3p0PooledDataSourceFactory when that key is absent.
 */
package com.garletia.mule.runtime.module.cluster.internal.config.persistence;

import java.util.Properties;

/**
 * Configuration required for the JDBC store provider.
 */
public class JdbcMapStoreDataSourceConfiguration
{
    /**
     * Fallback factory class name, used when mule.cluster.jdbcstorefactoryclassname is not set.
     */
    private static final String DEFAULT_DATA_STORE_FACTORY_CLASS = C3p0PooledDataSourceFactory.class.getName();
    private String jdbcUrl;
    private String driverClassName;
    private String username;
    private String password;
    private String factoryClass;
    private Properties clusterProperties;

    private JdbcMapStoreDataSourceConfiguration(String factoryClass, String jdbcUrl, String driverClassName, String username, String password, Properties clusterProperties)
    {
        this.jdbcUrl = jdbcUrl;
        this.driverClassName = driverClassName;
        this.username = username;
        this.password = password;
        this.factoryClass = factoryClass;
        this.clusterProperties = clusterProperties;
    }

    public String getJdbcUrl()
    {
        return jdbcUrl;
    }

    public String getDriverClassName()
    {
        return driverClassName;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Returns the default factory class name when build found no factory-class property.
     */
    public String getFactoryClass()
    {
        if (this.factoryClass == null)
        {
            return DEFAULT_DATA_STORE_FACTORY_CLASS;
        }

        return this.factoryClass;
    }

    public Properties getClusterProperties()
    {
        return clusterProperties;
    }

    public static class Builder
    {

        private String jdbcUrl;
        private String driverClassName;
        private String username;
        private String password;
        /**
         * Starts as empty Properties, so build works without withClusterProperties. Passing null
         * to withClusterProperties makes build throw NullPointerException.
         */
        private Properties clusterProperties = new Properties();

        /**
         * Private, so instances are created through newInstance.
         */
        private Builder()
        {
        }

        public static Builder newInstance()
        {
            return new Builder();
        }

        public Builder withJdbcUrl(String jdbcUrl)
        {
            this.jdbcUrl = jdbcUrl;
            return this;
        }

        public Builder withDriverClassName(String driverClassName)
        {
            this.driverClassName = driverClassName;
            return this;
        }

        public Builder withUsername(String username)
        {
            this.username = username;
            return this;
        }

        public Builder withPassword(String password)
        {
            this.password = password;
            return this;
        }

        public Builder withClusterProperties(Properties clusterProperties)
        {
            this.clusterProperties = clusterProperties;
            return this;
        }

        public JdbcMapStoreDataSourceConfiguration build()
        {
            // The factory class is read from the properties at this point. Changes made to the
            // Properties after build do not alter it, although getClusterProperties still returns
            // that same object.
            return new JdbcMapStoreDataSourceConfiguration(clusterProperties.getProperty("mule.cluster.jdbcstorefactoryclassname"), this.jdbcUrl, this.driverClassName, this.username, this.password, this.clusterProperties);
        }
    }
}
