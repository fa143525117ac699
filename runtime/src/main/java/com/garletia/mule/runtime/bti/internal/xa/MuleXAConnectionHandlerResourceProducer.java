package com.garletia.mule.runtime.bti.internal.xa;

import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * XA resource producer over connections that an outer strategy (the provider's own pool) hands out: each handler is
 * wrapped so the transaction manager can find its XA resource until it is released.
 */
public class MuleXAConnectionHandlerResourceProducer extends AbstractMuleXAResourceProducer {

  private final transient ConnectionManagementStrategy delegateManagementStrategy;

  public MuleXAConnectionHandlerResourceProducer(ConnectionManagementStrategy delegateManagementStrategy) {
    this.delegateManagementStrategy = delegateManagementStrategy;
  }

  public ConnectionHandler<XATransactionalConnection> getConnectionHandler(ConnectionHandlerAdapter connectionHandler)
      throws ConnectionException {
    // On release the holder leaves the list before its delegate is released. On invalidate it only
    // leaves the list, because the holder invalidates the delegate itself.
    MuleXAResourceHolder holder = new MuleXAResourceHolder(connectionHandler, this, h -> {
      removeHolder(h);
      h.getDelegateHandler().release();
    }, this::removeHolder);
    // Listed so the manager can find it by its XA resource while it is in use.
    addHolder(holder);
    return holder;
  }

  @Override
  protected MuleXAResourceHolder createRecoveryHolder() throws Exception {
    ConnectionHandler<XATransactionalConnection> handler = delegateManagementStrategy.getConnectionHandler();
    // The recovery holder is never listed and its release and invalidate do nothing;
    // releaseRecoveryHolder releases its delegate directly.
    return new MuleXAResourceHolder(handler, this, h -> {
    }, h -> {
    });
  }

  @Override
  protected void releaseRecoveryHolder(MuleXAResourceHolder holder) {
    holder.getDelegateHandler().release();
  }
}
