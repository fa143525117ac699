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

      @Override
      public Queue getQueue(String name) {
        return session.getQueue(name);
      }

      @Override
      public void begin() throws ResourceManagerException {
        session.begin();
      }

      @Override
      public void commit() throws ResourceManagerException {
        session.commit();
      }

      @Override
      public void rollback() throws ResourceManagerException {
        session.rollback();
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
