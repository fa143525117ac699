package com.garletia.mule.runtime.bti.internal.config;

import bitronix.tm.resource.jdbc.PoolingDataSource;

import com.garletia.mule.runtime.bti.internal.jdbc.BitronixXaDataSourceWrapper;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Properties;
import java.util.function.IntConsumer;

import javax.sql.XADataSource;

import org.mule.runtime.dsl.api.component.AbstractComponentFactory;

/**
 * Builds the {@code bti:xa-data-source-pool}: a Bitronix pool named after the element that makes its XA connections with a
 * data source of the referenced one's class, given the referenced one's settings (its readable and writable properties).
 */
public class DataSourcePoolFactoryBean extends AbstractComponentFactory<BitronixXaDataSourceWrapper> {

  private String name;
  private Integer minPoolSize;
  private Integer maxPoolSize;
  private Integer maxIdleTime;
  private Integer acquireIncrement;
  private Integer preparedStatementCacheSize;
  private Integer acquireTimeoutSeconds;
  private XADataSource dataSource;

  @Override
  public BitronixXaDataSourceWrapper doGetObject() throws Exception {
    PoolingDataSource pool = new PoolingDataSource();
    // The unique name is what the transaction manager knows the pool by.
    pool.setUniqueName(name);
    // settings not given keep the pool's defaults
    ifGiven(minPoolSize, pool::setMinPoolSize);
    ifGiven(maxPoolSize, pool::setMaxPoolSize);
    ifGiven(maxIdleTime, pool::setMaxIdleTime);
    ifGiven(acquireIncrement, pool::setAcquireIncrement);
    ifGiven(preparedStatementCacheSize, pool::setPreparedStatementCacheSize);
    ifGiven(acquireTimeoutSeconds, pool::setAcquisitionTimeout);
    // Lets the pool's connections also be used when no XA transaction is running.
    pool.setAllowLocalTransactions(true);
    // Bitronix makes its own instance of this class and sets the driver properties on it, so the
    // referenced data source only supplies its class and settings.
    pool.setClassName(dataSource.getClass().getName());
    pool.setDriverProperties(settingsOf(dataSource));
    // Runs last so the pool starts with every setting above.
    pool.init();
    return new BitronixXaDataSourceWrapper(pool);
  }

  /**
   * A null value means "not given"; unboxing happens only after the check.
   */
  private static void ifGiven(Integer value, IntConsumer setter) {
    if (value != null) {
      setter.accept(value);
    }
  }

  /**
   * Only properties with both a getter and a setter are copied, since the pool sets each one back
   * on its own instance. Stopping at Object leaves out getClass. Null values are skipped, but
   * primitive getters are boxed and always copied, zeros included.
   */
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

  public void setMinPoolSize(Integer minPoolSize) {
    this.minPoolSize = minPoolSize;
  }

  public void setMaxPoolSize(Integer maxPoolSize) {
    this.maxPoolSize = maxPoolSize;
  }

  public void setMaxIdleTime(Integer maxIdleTime) {
    this.maxIdleTime = maxIdleTime;
  }

  public void setAcquireIncrement(Integer acquireIncrement) {
    this.acquireIncrement = acquireIncrement;
  }

  public void setPreparedStatementCacheSize(Integer preparedStatementCacheSize) {
    this.preparedStatementCacheSize = preparedStatementCacheSize;
  }

  public void setAcquireTimeoutSeconds(Integer acquireTimeoutSeconds) {
    this.acquireTimeoutSeconds = acquireTimeoutSeconds;
  }

  public void setDataSource(XADataSource dataSource) {
    this.dataSource = dataSource;
  }
}
