package com.garletia.mule.runtime.bti.internal.xa;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * XA resource producer that pools the XA connections itself: they come from an instance of the configured class (built with
 * the configured constructor arguments, with a {@code getConnection()} giving a connection handler), up to the maximum
 * pool size; released ones go back to the pool.
 */
public class MuleXAPooledConnectionHandlerResourceProducer extends AbstractMuleXAResourceProducer {

  private transient Object[] constructorArgs = new Object[0];
  private transient Object connectionSupplier;
  private final transient Deque<MuleXAResourceHolder> idle = new ArrayDeque<>();
  private transient int total;
  private transient boolean closed;

  public void setConstructorArgs(Object... constructorArgs) {
    this.constructorArgs = constructorArgs;
  }

  @Override
  public void init() {
    // Registers first, then takes and releases connections to put some in the pool ahead of use.
    super.init();
    try {
      for (int i = 0; i < getMinPoolSize(); i++) {
        getConnectionHandler().release();
      }
    } catch (ConnectionException e) {
      throw new MuleRuntimeException(createStaticMessage("Could not fill the XA pool '" + getUniqueName() + "'"), e);
    }
  }

  /**
   * A pooled connection, waiting up to the acquisition timeout when all of them are in use.
   */
  public synchronized ConnectionHandler<XATransactionalConnection> getConnectionHandler() throws ConnectionException {
    // The acquisition timeout is in seconds: 30 gives a deadline 30000 ms from now.
    long deadline = System.currentTimeMillis() + getAcquisitionTimeout() * 1000L;
    // Waits only when nothing is idle and the pool is full; a maximum of 0 or less means no limit.
    while (idle.isEmpty() && getMaxPoolSize() > 0 && total >= getMaxPoolSize()) {
      long wait = deadline - System.currentTimeMillis();
      if (closed || wait <= 0) {
        throw new ConnectionException("XA pool '" + getUniqueName() + "' has no connection available");
      }
      try {
        // Waiting frees the monitor; giveBack, drop and close wake waiting callers.
        wait(wait);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ConnectionException("Interrupted while waiting for a connection", e);
      }
    }
    // push and poll both work at the head of the deque, so the most recently returned connection
    // is reused first.
    MuleXAResourceHolder holder = idle.poll();
    if (holder == null) {
      // Made while holding the lock, so other callers wait for it.
      holder = new MuleXAResourceHolder(supplyConnection(), this, this::giveBack, this::drop);
      // Counts every holder made, idle or in use; only drop and close lower it.
      total++;
      addHolder(holder);
    }
    return holder;
  }

  private ConnectionHandler<XATransactionalConnection> supplyConnection() throws ConnectionException {
    try {
      // Built once, on the first new connection; only reached under the pool's lock.
      if (connectionSupplier == null) {
        connectionSupplier = newSupplier();
      }
      return (ConnectionHandler<XATransactionalConnection>) connectionSupplier.getClass().getMethod("getConnection")
          .invoke(connectionSupplier);
    } catch (InvocationTargetException e) {
      // A ConnectionException from the supplier is rethrown as is; anything else is wrapped.
      if (e.getCause() instanceof ConnectionException) {
        throw (ConnectionException) e.getCause();
      }
      throw new ConnectionException("Could not get an XA connection", e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new ConnectionException("Could not get an XA connection from " + getClassName(), e);
    }
  }

  private Object newSupplier() throws ReflectiveOperationException {
    Class<?> supplierClass = Class.forName(getClassName(), true, getClass().getClassLoader());
    // Chosen by parameter count only: the first public constructor with as many parameters as
    // there are arguments.
    for (Constructor<?> constructor : supplierClass.getConstructors()) {
      if (constructor.getParameterCount() == constructorArgs.length) {
        return constructor.newInstance(constructorArgs);
      }
    }
    throw new NoSuchMethodException(getClassName() + " has no constructor taking " + constructorArgs.length + " arguments");
  }

  private synchronized void giveBack(MuleXAResourceHolder holder) {
    // After close, returned connections are closed instead of pooled.
    if (closed) {
      holder.close();
      return;
    }
    idle.push(holder);
    notifyAll();
  }

  /**
   * Invalidated connections leave the count, freeing a place for a waiting caller.
   */
  private synchronized void drop(MuleXAResourceHolder holder) {
    idle.remove(holder);
    removeHolder(holder);
    total--;
    notifyAll();
  }

  @Override
  protected MuleXAResourceHolder createRecoveryHolder() throws Exception {
    // Recovery borrows an ordinary pooled connection, which releaseRecoveryHolder returns.
    return (MuleXAResourceHolder) getConnectionHandler();
  }

  @Override
  protected void releaseRecoveryHolder(MuleXAResourceHolder holder) {
    holder.release();
  }

  @Override
  public synchronized void close() {
    closed = true;
    idle.clear();
    total = 0;
    super.close();
    // Wakes callers still waiting for a connection.
    notifyAll();
  }
}
