/*
 * Supplies connection handlers for an XA connection pool. The handler held in the shared reference
 * is returned once; every later call gets a handler from the connection management strategy.
 */
package com.garletia.mule.runtime.bti.internal.xa.connection;

import java.util.concurrent.atomic.AtomicReference;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * Allow to initialize the pooling connection with an existing XA resource
 */
public class MuleXaPooledConnectionSupplier<C extends XATransactionalConnection> {

  private final AtomicReference<ConnectionHandler<C>> initialObject;
  private final ConnectionManagementStrategy<C> mgmtStrategy;

  public MuleXaPooledConnectionSupplier(AtomicReference<ConnectionHandler<C>> initialObject,
                                        ConnectionManagementStrategy<C> mgmtStrategy) {
    this.initialObject = initialObject;
    this.mgmtStrategy = mgmtStrategy;
  }

  public ConnectionHandler<C> getConnection() throws ConnectionException {
    // `getAndSet(null)` clears the shared reference atomically, so only one caller, even among
    // concurrent ones, receives the initial handler.
    ConnectionHandler<C> initial = this.initialObject.getAndSet(null);
    if (initial != null) {
      return initial;
    } else {
      return mgmtStrategy.getConnectionHandler();
    }
  }

}
