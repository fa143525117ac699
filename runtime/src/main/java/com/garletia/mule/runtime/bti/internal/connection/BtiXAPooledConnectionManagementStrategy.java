/*
 * Gives XA connections a Bitronix-managed pool of its own. It works out once whether the
 * provider's connections are XA and keeps that result. The first call probes a connection from the
 * fallback strategy. If the connection is XA, it builds a pooled resource producer seeded with
 * that handler and the delegate strategy, and later calls are served from that producer. If not, a
 * sticky flag sends every later call straight to the fallback strategy. Creation is guarded by
 * double-checked locking on the producer reference. `close` closes the producer, if any, and then
 * the delegate.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.mule.runtime.bti.internal.xa.MuleXAPooledConnectionHandlerResourceProducer;
import com.garletia.mule.runtime.bti.internal.xa.connection.MuleXaPooledConnectionSupplier;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.sdk.api.connectivity.TransactionalConnection;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;

final class BtiXAPooledConnectionManagementStrategy<C extends TransactionalConnection>
    extends AbstractBtiXAConnectionManagementStrategy<C> {

  private static final Logger LOGGER = getLogger(BtiXAPooledConnectionManagementStrategy.class);
  private final PoolingProfile xaPoolingProfile;
  /**
   * Once set, it is never cleared, so the XA check is done at most once for the life of the
   * strategy.
   */
  private final AtomicBoolean nonXA = new AtomicBoolean(false);
  private final AtomicReference<MuleXAPooledConnectionHandlerResourceProducer> xaPooledResourceProducer =
      new AtomicReference<>();

  BtiXAPooledConnectionManagementStrategy(ConnectionManagementStrategy<C> delegateManagementStrategy,
                                          ConnectionManagementStrategy<C> fallbackMgmtStrategy,
                                          PoolingProfile xaPoolingProfile,
                                          ConnectionProvider<C> connectionProvider, MuleConfiguration muleConfiguration,
                                          AlertingSupport alertingSupport) {
    super(delegateManagementStrategy, fallbackMgmtStrategy, connectionProvider, muleConfiguration, alertingSupport);
    this.xaPoolingProfile = xaPoolingProfile;
  }

  @Override
  public ConnectionHandler<C> getConnectionHandler() throws ConnectionException {
    // The fallback handler is taken only when it is returned or used to decide whether the
    // connection is XA.
    if (nonXA.get()) {
      // Returned before the producer is checked. A strategy marked non-XA never builds or uses a
      // producer.
      return getFallbackMgmtStrategy().getConnectionHandler();
    }

    // Lock-free fast path for every call after the producer is published.
    MuleXAPooledConnectionHandlerResourceProducer producer = xaPooledResourceProducer.get();
    if (producer != null) {
      return (ConnectionHandler<C>) (ConnectionHandler) producer.getConnectionHandler();
    }
    // The value is re-read under the lock so that two threads that both saw null do not each build
    // a producer.
    synchronized (xaPooledResourceProducer) {
      producer = xaPooledResourceProducer.get();
      if (producer != null) {
        return (ConnectionHandler<C>) (ConnectionHandler) producer.getConnectionHandler();
      }

      final ConnectionHandler<C> connectionHandler = getFallbackMgmtStrategy().getConnectionHandler();
      final C connection = connectionHandler.getConnection();
      if (connection instanceof XATransactionalConnection) {
        producer = new MuleXAPooledConnectionHandlerResourceProducer();
        // Pool bounds are taken from the profile's max idle (as the minimum) and max active (as
        // the maximum). For example, maxIdle 5 and maxActive 10 give a pool of 5 to 10
        // connections. The idle time comes from minEvictionMillis.
        producer.setMinPoolSize(xaPoolingProfile.getMaxIdle());
        producer.setMaxPoolSize(xaPoolingProfile.getMaxActive());
        producer.setMaxIdleTime(xaPoolingProfile.getMinEvictionMillis());
        producer.setClassName(MuleXaPooledConnectionSupplier.class.getName());
        // The probed handler is not released here. It is wrapped in an `AtomicReference` and
        // passed, together with the delegate, as constructor arguments for the
        // `MuleXaPooledConnectionSupplier` named above.
        producer.setConstructorArgs(new AtomicReference<>(connectionHandler), getDelegateManagementStrategy());
        configureResourceProducer(producer);
        // The producer is published only after `configureResourceProducer` has run, so the fast
        // path never sees a producer that is not yet set up.
        xaPooledResourceProducer.set(producer);

        final ConnectionHandler<XATransactionalConnection> connectionHandlerAdapter = producer.getConnectionHandler();
        LOGGER.debug("Connection from '{}' IS XA ({}); handler: '{}'", getUniqueName(), connection, connectionHandlerAdapter);
        return (ConnectionHandler<C>) (ConnectionHandler) connectionHandlerAdapter;
      }
      // The flag is set while the lock is held. The probed handler itself goes back to the caller
      // rather than being discarded.
      nonXA.set(true);
      LOGGER.debug("Connection from '{}' is not XA ({})", getUniqueName(), connection);
      return connectionHandler;
    }
  }

  @Override
  public void close() throws MuleException {
    // The producer exists only if an XA connection was seen. It is closed before the delegate.
    final MuleXAPooledConnectionHandlerResourceProducer producer = xaPooledResourceProducer.get();
    if (producer != null) {
      producer.close();
    }
    super.close();
  }

}
