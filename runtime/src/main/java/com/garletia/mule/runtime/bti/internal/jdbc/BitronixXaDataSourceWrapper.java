package com.garletia.mule.runtime.bti.internal.jdbc;

import bitronix.tm.resource.jdbc.PoolingDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.mule.runtime.api.lifecycle.Disposable;

/**
 * {@code bti:xa-data-source-pool}: a data source whose connections come from a Bitronix pool of XA connections, so they
 * join the running XA transaction.
 */
public class BitronixXaDataSourceWrapper implements DataSource, Disposable {

  private final PoolingDataSource pool;

  public BitronixXaDataSourceWrapper(PoolingDataSource pool) {
    this.pool = pool;
  }

  /**
   * The pool itself is returned, so changes made through it affect every connection this wrapper
   * hands out.
   */
  public PoolingDataSource getWrappedDataSource() {
    return pool;
  }

  @Override
  public Connection getConnection() throws SQLException {
    // Connections from the pool join the calling thread's XA transaction when one is running, and
    // can also be used outside one.
    return pool.getConnection();
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    return pool.getConnection(username, password);
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return pool.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    pool.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    pool.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return pool.getLoginTimeout();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // JDBC lets a data source throw this when it does not use java.util.logging; here it always
    // throws.
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return pool.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return pool.isWrapperFor(iface);
  }

  @Override
  public void dispose() {
    // Closes the pool and its connections; the wrapper is not meant to be used after this.
    pool.close();
  }
}
