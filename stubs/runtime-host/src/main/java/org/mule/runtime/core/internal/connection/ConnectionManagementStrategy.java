// Stand-in for the runtime host type org.mule.runtime.core.internal.connection.ConnectionManagementStrategy: called members only.
package org.mule.runtime.core.internal.connection;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
/** How the host hands out connections of a provider: one per use, pooled, cached ... */
public abstract class ConnectionManagementStrategy<C> {
  protected final ConnectionProvider<C> connectionProvider;
  protected ConnectionManagementStrategy(ConnectionProvider<C> connectionProvider) { this.connectionProvider = connectionProvider; }
  public abstract ConnectionHandler<C> getConnectionHandler() throws ConnectionException;
  public abstract void close() throws MuleException;
}
