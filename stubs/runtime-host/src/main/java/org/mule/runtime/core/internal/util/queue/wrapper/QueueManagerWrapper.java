// Stand-in for the runtime host's wrapper that exposes a queue manager through the core queue manager contract.
package org.mule.runtime.core.internal.util.queue.wrapper;

import java.util.Optional;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.queue.Queue;
import org.mule.runtime.api.tx.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.queue.QueueConfiguration;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;
import org.mule.runtime.core.internal.util.queue.AbstractQueueManager;

public class QueueManagerWrapper implements QueueManager, Disposable {

  private org.mule.runtime.api.queue.QueueManager delegate;

  public void setQueueManager(org.mule.runtime.api.queue.QueueManager delegate) {
    this.delegate = delegate;
  }

  @Override
  public QueueSession getQueueSession() {
    org.mule.runtime.api.queue.QueueSession session = delegate.getQueueSession();
    return new QueueSession() {

      // the core session hands out core queues and core transaction failures: the delegate's are adapted
      @Override
      public org.mule.runtime.core.api.util.queue.Queue getQueue(String name) {
        Queue queue = session.getQueue(name);
        if (queue instanceof org.mule.runtime.core.api.util.queue.Queue) {
          return (org.mule.runtime.core.api.util.queue.Queue) queue;
        }
        return new org.mule.runtime.core.api.util.queue.Queue() {

          public String getName() { return queue.getName(); }
          public int size() { return queue.size(); }
          public void put(java.io.Serializable item) throws InterruptedException { queue.put(item); }
          public boolean offer(java.io.Serializable item, long timeout) throws InterruptedException { return queue.offer(item, timeout); }
          public java.io.Serializable take() throws InterruptedException { return queue.take(); }
          public java.io.Serializable poll(long timeout) throws InterruptedException { return queue.poll(timeout); }
          public java.io.Serializable peek() throws InterruptedException { return queue.peek(); }
          public void untake(java.io.Serializable item) throws InterruptedException { queue.untake(item); }
          public void clear() throws InterruptedException { queue.clear(); }
          public void dispose() throws InterruptedException { queue.clear(); }
        };
      }

      @Override
      public void begin() throws org.mule.runtime.core.api.transaction.xa.ResourceManagerException {
        try {
          session.begin();
        } catch (ResourceManagerException e) {
          throw new org.mule.runtime.core.api.transaction.xa.ResourceManagerException(e);
        }
      }

      @Override
      public void commit() throws org.mule.runtime.core.api.transaction.xa.ResourceManagerException {
        try {
          session.commit();
        } catch (ResourceManagerException e) {
          throw new org.mule.runtime.core.api.transaction.xa.ResourceManagerException(e);
        }
      }

      @Override
      public void rollback() throws org.mule.runtime.core.api.transaction.xa.ResourceManagerException {
        try {
          session.rollback();
        } catch (ResourceManagerException e) {
          throw new org.mule.runtime.core.api.transaction.xa.ResourceManagerException(e);
        }
      }
    };
  }

  @Override
  public void setDefaultQueueConfiguration(QueueConfiguration config) {
    ((AbstractQueueManager) delegate).setDefaultQueueConfiguration(config);
  }

  @Override
  public void setQueueConfiguration(String queueName, QueueConfiguration config) {
    ((AbstractQueueManager) delegate).setQueueConfiguration(queueName, config);
  }

  @Override
  public Optional<QueueConfiguration> getQueueConfiguration(String queueName) {
    org.mule.runtime.api.queue.QueueConfiguration config = ((AbstractQueueManager) delegate).getQueueConfiguration(queueName);
    return config instanceof QueueConfiguration ? Optional.of((QueueConfiguration) config) : Optional.empty();
  }

  @Override
  public void start() throws MuleException {
    delegate.start();
  }

  @Override
  public void stop() throws MuleException {
    delegate.stop();
  }

  @Override
  public void dispose() {
    if (delegate instanceof Disposable) {
      ((Disposable) delegate).dispose();
    }
  }
}
