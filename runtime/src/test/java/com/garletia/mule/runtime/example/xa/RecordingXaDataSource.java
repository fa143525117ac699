package com.garletia.mule.runtime.example.xa;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * The database's part for the XA data-source pool: an XA data source whose connections' XA resources write down what the
 * transaction manager asks of them, in a list per data-source name. JDBC calls on the connections do nothing.
 */
public class RecordingXaDataSource implements XADataSource {

  /** The XA connections made, by data-source name. */
  public static final Map<String, List<RecordingXaConnection>> MADE = new ConcurrentHashMap<>();

  private String databaseName;

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  @Override
  public XAConnection getXAConnection() {
    RecordingXaConnection xa = new RecordingXaConnection(databaseName);
    // databaseName must be set before the first connection, since ConcurrentHashMap takes no null
    // key. Connections of the same name go into one list.
    MADE.computeIfAbsent(databaseName, k -> new CopyOnWriteArrayList<>()).add(xa);
    Connection connection = (Connection) proxy(Connection.class);
    return (XAConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XAConnection.class},
                                                 (p, method, args) -> {
                                                   // Dispatch is by method name only. Every other call,
                                                   // close included, returns a default value and is not
                                                   // written in the xa's calls.
                                                   switch (method.getName()) {
                                                     case "getConnection":
                                                       return connection;
                                                     case "getXAResource":
                                                       return xa.getXAResource();
                                                     default:
                                                       return defaultValue(method.getReturnType());
                                                   }
                                                 });
  }

  private static Object proxy(Class<?> type) {
    // isValid answers true, so a pool checking the connection keeps it. Each call whose return
    // type is an interface gets a new proxy, so chained JDBC calls never meet a null.
    return Proxy.newProxyInstance(RecordingXaDataSource.class.getClassLoader(), new Class<?>[] {type},
                                  (p, method, args) -> method.getName().equals("isValid") ? true
                                      : method.getReturnType().isInterface() ? proxy(method.getReturnType())
                                          : defaultValue(method.getReturnType()));
  }

  /**
   * A proxy that returns null for a primitive return type throws NullPointerException, so boolean
   * and the integer types get zero values. Any other type gets null.
   */
  private static Object defaultValue(Class<?> type) {
    if (type == boolean.class) {
      return false;
    }
    if (type == int.class || type == long.class || type == short.class || type == byte.class) {
      return type == int.class ? 0 : type == long.class ? 0L : type == short.class ? (short) 0 : (byte) 0;
    }
    return null;
  }

  @Override
  public XAConnection getXAConnection(String user, String password) {
    // The user and password are not used.
    return getXAConnection();
  }

  @Override
  public PrintWriter getLogWriter() {
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {}

  @Override
  public void setLoginTimeout(int seconds) {}

  @Override
  public int getLoginTimeout() {
    return 0;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
