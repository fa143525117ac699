/*
 * Carries out queue operations inside one Hazelcast transaction, the one ClusterQueueSession
 * opened in begin or start. Each operation re-encodes the store's plain name through the resolver
 * and fetches that transactional queue. The queue is then wrapped in
 * SerializationSaavyTransactionalQueue with the session's serializer. Offer and poll use
 * HazelcastTimeoutUtils.executeWithTimeoutIntervals in the same way ClusterQueueStore does. untake
 * goes through offer with a 10-second limit, and clear polls until the queue comes back empty.
 */
package com.garletia.mule.runtime.module.cluster.internal.vm;

import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionalQueue;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastTimeoutUtils;
import com.garletia.mule.runtime.module.cluster.internal.serialization.SerializationSaavyTransactionalQueue;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.internal.util.queue.QueueStore;
import org.mule.runtime.core.internal.util.queue.QueueTransactionContext;

public class HazelcastQueueTransactionContext implements QueueTransactionContext {

  /**
   * Offer limit in milliseconds used by untake.
   */
  public static final int LONG_TIMEOUT = 10000; // 10 seconds
  /**
   * Wait per poll in clear, in milliseconds; one empty poll of this length ends the loop.
   */
  public static final int SHORT_TIMEOUT = 10; // 10 millis
  private final TransactionContext transactionContext;
  private final ClusterQueueNameResolver clusterQueueNameResolver;
  private final ObjectSerializer objectSerializer;

  public HazelcastQueueTransactionContext(TransactionContext transactionContext,
                                          ClusterQueueNameResolver clusterQueueNameResolver,
                                          ObjectSerializer objectSerializer) {
    this.transactionContext = transactionContext;
    this.clusterQueueNameResolver = clusterQueueNameResolver;
    this.objectSerializer = objectSerializer;
  }

  @Override
  public boolean offer(QueueStore queue, Serializable item, long offerTimeout) throws InterruptedException {

    // offerTimeout is in milliseconds; each attempt offers through a freshly resolved
    // transactional queue for t milliseconds and returns its Boolean as the success test.
    return (Boolean) HazelcastTimeoutUtils.executeWithTimeoutIntervals(offerTimeout,
                                                                       t -> {
                                                                         try {
                                                                           return getClusterQueue(queue).offer(item,
                                                                                                               t.longValue(),
                                                                                                               TimeUnit.MILLISECONDS);
                                                                         } catch (InterruptedException e) {
                                                                           Thread.currentThread().interrupt();
                                                                           throw new MuleRuntimeException(e);
                                                                         }
                                                                       }, result -> result);
  }

  @Override
  public void untake(QueueStore queue, Serializable item) throws InterruptedException {

    // Untake re-enqueues the element through offer
    if (!offer(queue, item, LONG_TIMEOUT)) {
      // The message carries the plain store name, not the encoded cluster name.
      throw new MuleRuntimeException(createStaticMessage("Could not return item to queue " + queue.getName()));
    }
  }

  @Override
  public void clear(QueueStore queue) throws InterruptedException {
    while (getClusterQueue(queue).poll(SHORT_TIMEOUT, TimeUnit.MILLISECONDS) != null);
  }

  @Override
  public Serializable poll(QueueStore queue, long pollTimeout) throws InterruptedException {

    return HazelcastTimeoutUtils.executeWithTimeoutIntervals(pollTimeout,
                                                             t -> {
                                                               try {
                                                                 // The result is cast to Serializable;
                                                                 // Objects::nonNull makes a null poll count as not
                                                                 // yet successful.
                                                                 return (Serializable) getClusterQueue(queue)
                                                                     .poll(t.longValue(), TimeUnit.MILLISECONDS);
                                                               } catch (InterruptedException e) {
                                                                 Thread.currentThread().interrupt();
                                                                 throw new MuleRuntimeException(e);
                                                               }
                                                             }, Objects::nonNull);
  }

  @Override
  public Serializable peek(QueueStore queue) {

    // Does not wait; returns the head as seen by this transaction, or null when empty.
    return (Serializable) getClusterQueue(queue).peek();
  }

  @Override
  public int size(QueueStore queue) {
    return getClusterQueue(queue).size();
  }

  private TransactionalQueue<Object> getClusterQueue(QueueStore queue) {
    // Every call resolves the name again, so store "orders" maps to the same encoded name
    // ClusterQueueManager used, such as "c1_app-queue-orders".
    TransactionalQueue<Object> transactionalQueue =
        transactionContext.getQueue(clusterQueueNameResolver.resolveQueueName(queue.getName()));
    return new SerializationSaavyTransactionalQueue<>(transactionalQueue, objectSerializer);
  }


}
