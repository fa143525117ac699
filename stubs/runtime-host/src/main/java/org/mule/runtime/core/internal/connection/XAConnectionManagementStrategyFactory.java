// Stand-in for the runtime host type org.mule.runtime.core.internal.connection.XAConnectionManagementStrategyFactory: called members only.
package org.mule.runtime.core.internal.connection;

import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.sdk.api.connectivity.TransactionalConnection;
/** Found by SPI: decorates a connection management strategy so XA connections join the transaction manager. */
public interface XAConnectionManagementStrategyFactory {
  <C extends TransactionalConnection> ConnectionManagementStrategy<C> managePooledForXa(ConnectionManagementStrategy<C> poolingStrategy,
                                                                                      ConnectionManagementStrategy<C> fallbackMgmtStrategy,
                                                                                      ConnectionProvider<C> connectionProvider);
  <C extends TransactionalConnection> ConnectionManagementStrategy<C> manageForXa(ConnectionManagementStrategy<C> mgmtStrategy,
                                                                                ConnectionManagementStrategy<C> fallbackMgmtStrategy,
                                                                                PoolingProfile xaPoolingProfile,
                                                                                ConnectionProvider<C> connectionProvider);
}
