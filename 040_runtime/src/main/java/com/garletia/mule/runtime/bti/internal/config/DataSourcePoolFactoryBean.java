package com.garletia.mule.runtime.bti.internal.config;

import bitronix.tm.resource.jdbc.PoolingDataSource;

import com.garletia.mule.runtime.bti.internal.jdbc.BitronixXaDataSourceWrapper;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Properties;

import javax.sql.XADataSource;

import org.mule.runtime.dsl.api.component.AbstractComponentFactory;

/**
 * Builds the {@code bti:xa-data-source-pool}: a Bitronix pool named after the element that makes its XA connections with a
 * data source of the referenced one's class, given the referenced one's settings (its readable and writable properties).
 */
public class DataSourcePoolFactoryBean extends AbstractComponentFactory<BitronixXaDataSourceWrapper> {

  private String name;
  private int minPoolSize;
  private int maxPoolSize;
  private int maxIdleTime;
  private int acquireIncrement;
  private int preparedStatementCacheSize;
  private int acquireTimeoutSeconds;
  private XADataSource dataSource;

  @Override
  public BitronixXaDataSourceWrapper doGetObject() throws Exception {
    PoolingDataSource pool = new PoolingDataSource();
    pool.setUniqueName(name);
    pool.setMinPoolSize(minPoolSize);
    pool.setMaxPoolSize(maxPoolSize);
    pool.setMaxIdleTime(maxIdleTime);
    pool.setAcquireIncrement(acquireIncrement);
    pool.setPreparedStatementCacheSize(preparedStatementCacheSize);
    pool.setAcquisitionTimeout(acquireTimeoutSeconds);
    pool.setAllowLocalTransactions(true);
    pool.setClassName(dataSource.getClass().getName());
    pool.setDriverProperties(settingsOf(dataSource));
    pool.init();
    return new BitronixXaDataSourceWrapper(pool);
  }

  private static Properties settingsOf(Object bean) throws Exception {
    Properties properties = new Properties();
    BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
    for (PropertyDescriptor property : info.getPropertyDescriptors()) {
      if (property.getReadMethod() != null && property.getWriteMethod() != null) {
        Object value = property.getReadMethod().invoke(bean);
        if (value != null) {
          properties.put(property.getName(), value);
        }
      }
    }
    return properties;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setMinPoolSize(int minPoolSize) {
    this.minPoolSize = minPoolSize;
  }

  public void setMaxPoolSize(int maxPoolSize) {
    this.maxPoolSize = maxPoolSize;
  }

  public void setMaxIdleTime(int maxIdleTime) {
    this.maxIdleTime = maxIdleTime;
  }

  public void setAcquireIncrement(int acquireIncrement) {
    this.acquireIncrement = acquireIncrement;
  }

  public void setPreparedStatementCacheSize(int preparedStatementCacheSize) {
    this.preparedStatementCacheSize = preparedStatementCacheSize;
  }

  public void setAcquireTimeoutSeconds(int acquireTimeoutSeconds) {
    this.acquireTimeoutSeconds = acquireTimeoutSeconds;
  }

  public void setDataSource(XADataSource dataSource) {
    this.dataSource = dataSource;
  }
}
