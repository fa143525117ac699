// Stand-in for the runtime host's base of queue sessions: a queue goes through the transaction context while a
// transaction is open, and straight to its store otherwise.
package org.mule.runtime.core.internal.util.queue;

import java.io.Serializable;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.queue.Queue;
import org.mule.runtime.api.queue.QueueSession;
import org.mule.runtime.core.api.lifecycle.LifecycleState;

public abstract class AbstractQueueSession implements QueueSession, XAResource {

  private final QueueProvider queueProvider;
  private final LifecycleState deploymentLifecycleState;

  public AbstractQueueSession(QueueProvider queueProvider, LifecycleState deploymentLifecycleState) {
    this.queueProvider = queueProvider;
    this.deploymentLifecycleState = deploymentLifecycleState;
  }

  protected abstract QueueTransactionContext getTransactionalContext();

  @Override
  public Queue getQueue(String name) {
    QueueStore store = queueProvider.getQueue(name);
    return new Queue() {

      @Override
      public int size() {
        QueueTransactionContext tx = getTransactionalContext();
        return tx != null ? tx.size(store) : store.getSize();
      }

      @Override
      public void put(Serializable item) throws InterruptedException {
        offer(item, Long.MAX_VALUE);
      }

      @Override
      public boolean offer(Serializable item, long timeout) throws InterruptedException {
        QueueTransactionContext tx = getTransactionalContext();
        return tx != null ? tx.offer(store, item, timeout) : store.offer(item, 0, timeout);
      }

      @Override
      public Serializable take() throws InterruptedException {
        return poll(Long.MAX_VALUE);
      }

      @Override
      public Serializable poll(long timeout) throws InterruptedException {
        QueueTransactionContext tx = getTransactionalContext();
        return tx != null ? tx.poll(store, timeout) : store.poll(timeout);
      }

      @Override
      public Serializable peek() throws InterruptedException {
        QueueTransactionContext tx = getTransactionalContext();
        return tx != null ? tx.peek(store) : store.peek();
      }

      @Override
      public void untake(Serializable item) throws InterruptedException {
        QueueTransactionContext tx = getTransactionalContext();
        if (tx != null) {
          tx.untake(store, item);
        } else {
          store.untake(item);
        }
      }

      @Override
      public void clear() throws InterruptedException {
        QueueTransactionContext tx = getTransactionalContext();
        if (tx != null) {
          tx.clear(store);
        } else {
          store.clear();
        }
      }

      @Override
      public String getName() {
        return store.getName();
      }
    };
  }
}
