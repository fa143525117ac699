package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.internal.BitronixSystemException;
import bitronix.tm.resource.common.AbstractXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.TransactionContextHelper;
import bitronix.tm.resource.common.XAResourceHolder;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * Holds one XA connection for the transaction manager (which finds it by its XA resource) and hands it out as a connection
 * handler. Releasing or invalidating it goes to the producer that made it; a released connection whose XA resource is
 * enlisted goes back only when its transaction has ended.
 */
public class MuleXAResourceHolder extends AbstractXAResourceHolder implements ConnectionHandler<XATransactionalConnection> {

  private final ConnectionHandler<XATransactionalConnection> connectionHandler;
  private final XATransactionalConnection connection;
  private final ResourceBean resourceBean;
  private final Consumer<MuleXAResourceHolder> onRelease;
  private final Consumer<MuleXAResourceHolder> onInvalidate;
  private volatile Date lastReleaseDate;

  MuleXAResourceHolder(ConnectionHandler<XATransactionalConnection> connectionHandler, ResourceBean resourceBean,
                       Consumer<MuleXAResourceHolder> onRelease, Consumer<MuleXAResourceHolder> onInvalidate)
      throws ConnectionException {
    this.connectionHandler = connectionHandler;
    // The connection is fetched once here; if that throws, no holder is made.
    this.connection = connectionHandler.getConnection();
    this.resourceBean = resourceBean;
    this.onRelease = onRelease;
    this.onInvalidate = onInvalidate;
  }

  ConnectionHandler<XATransactionalConnection> getDelegateHandler() {
    return connectionHandler;
  }

  @Override
  public XATransactionalConnection getConnection() {
    // Handing out the connection marks it as in use.
    moveTo(STATE_ACCESSIBLE);
    return connection;
  }

  @Override
  public void release() {
    // Recorded even when the connection stays enlisted and goes back only later.
    lastReleaseDate = new Date();
    // Already in the pool, so there is no transaction to wait for.
    if (getState() == STATE_IN_POOL) {
      onRelease.accept(this);
      return;
    }
    try {
      // as Bitronix's own pools do: in pool now, or (not accessible until then) when the transaction has ended
      TransactionContextHelper.requeue(this, resourceBean);
    } catch (BitronixSystemException e) {
      throw new MuleRuntimeException(e);
    }
  }

  @Override
  public void setState(int state) {
    super.setState(state);
    // The one place where onRelease runs for a requeue, whether at once or when the transaction
    // ends. It runs after the state has changed.
    if (state == STATE_IN_POOL) {
      onRelease.accept(this);
    }
  }

  @Override
  public void invalidate() {
    // The producer forgets the holder before the underlying handler is invalidated.
    onInvalidate.accept(this);
    connectionHandler.invalidate();
  }

  @Override
  public XAResource getXAResource() {
    // Asked of the connection each time; findXAResourceHolder compares by identity, so the
    // connection must return the same XA resource object every time.
    return connection.getXAResource();
  }

  @Override
  public ResourceBean getResourceBean() {
    return resourceBean;
  }

  @Override
  public List<XAResourceHolder> getXAResourceHolders() {
    return Collections.singletonList(this);
  }

  @Override
  public Object getConnectionHandle() {
    return getConnection();
  }

  @Override
  public void close() {
    // Going to closed is not going to the pool, so onRelease is not called; the underlying handler
    // is released directly.
    moveTo(STATE_CLOSED);
    connectionHandler.release();
  }

  private void moveTo(int state) {
    // A state already reached is not set again.
    if (getState() != state) {
      setState(state);
    }
  }

  @Override
  public Date getLastReleaseDate() {
    return lastReleaseDate;
  }
}
