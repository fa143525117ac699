/*
 * Chooses between plain and XA handling for each connection request, without building its own XA
 * pool. Every call first takes a handler from the fallback strategy to see whether the connection
 * is XA. Non-XA handlers are returned as they are. For XA connections, the probed handler is
 * released, a handler is taken from the delegate strategy, and a lazily created resource producer
 * wraps that handler. The producer is built and configured on first XA use and closed on `close`
 * only if it was ever built.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import static org.slf4j.LoggerFactory.getLogger;

import bitronix.tm.resource.common.XAResourceProducer;

import com.garletia.mule.runtime.bti.internal.xa.MuleXAConnectionHandlerResourceProducer;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.sdk.api.connectivity.TransactionalConnection;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;

final class BtiXAConnectionManagementStrategy<C extends TransactionalConnection>
    extends AbstractBtiXAConnectionManagementStrategy<C> {

  private static final Logger LOGGER = getLogger(BtiXAConnectionManagementStrategy.class);
  /**
   * Built at most once, on the first XA connection, around the delegate strategy.
   * `configureResourceProducer` is applied before the producer is handed out.
   */
  private final LazyValue<MuleXAConnectionHandlerResourceProducer> muleXAConnectionHandlerResourceProducer =
      new LazyValue<>(() -> {
        final MuleXAConnectionHandlerResourceProducer producer =
            new MuleXAConnectionHandlerResourceProducer(getDelegateManagementStrategy());
        configureResourceProducer(producer);
        return producer;
      });

  BtiXAConnectionManagementStrategy(ConnectionManagementStrategy<C> delegateManagementStrategy,
                                    ConnectionManagementStrategy<C> fallbackMgmtStrategy,
                                    ConnectionProvider<C> connectionProvider, MuleConfiguration muleConfiguration,
                                    AlertingSupport alertingSupport) {
    super(delegateManagementStrategy, fallbackMgmtStrategy, connectionProvider, muleConfiguration, alertingSupport);
  }

  @Override
  public ConnectionHandler<C> getConnectionHandler() throws ConnectionException {
    // The fallback handler is fetched just to inspect the connection type. When the connection is
    // XA, the returned handler comes from the delegate instead, and this fallback handler is
    // released here.
    final ConnectionHandler<C> connectionHandler = getFallbackMgmtStrategy().getConnectionHandler();
    final C connection = connectionHandler.getConnection();
    // The XA check is repeated on every call, because this class keeps no record of an earlier
    // non-XA result.
    if (connection instanceof XATransactionalConnection) {
      connectionHandler.release();
      final MuleXAConnectionHandlerResourceProducer xaResourceProducer = muleXAConnectionHandlerResourceProducer.get();
      // The delegate's handler must be a `ConnectionHandlerAdapter`, because the producer's
      // `getConnectionHandler` takes that type.
      final ConnectionHandler<XATransactionalConnection> connectionHandlerAdapter =
          xaResourceProducer.getConnectionHandler(
                                                  (ConnectionHandlerAdapter) getDelegateManagementStrategy()
                                                      .getConnectionHandler());
      LOGGER.debug("Connection from '{}' IS XA ({}); handler: '{}'", getUniqueName(), connection, connectionHandlerAdapter);

      // The cast goes through the raw `ConnectionHandler` because
      // `ConnectionHandler<XATransactionalConnection>` cannot be cast directly to
      // `ConnectionHandler<C>`.
      return (ConnectionHandler<C>) (ConnectionHandler) connectionHandlerAdapter;
    }
    LOGGER.debug("Connection from '{}' is not XA ({})", getUniqueName(), connection);
    return connectionHandler;
  }

  @Override
  public void close() throws MuleException {
    // `ifComputed` closes the producer only if it was created, so a strategy that never saw an XA
    // connection just closes the delegate.
    muleXAConnectionHandlerResourceProducer.ifComputed(XAResourceProducer::close);
    super.close();
  }

}
