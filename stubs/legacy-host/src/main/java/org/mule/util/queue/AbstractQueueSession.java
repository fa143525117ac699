// Stand-in for the older-generation host's org.mule.util.queue.AbstractQueueSession: called members only.
package org.mule.util.queue;

import java.io.Serializable;
import org.mule.api.MuleContext;
import org.mule.util.xa.ResourceManagerException;

/** Queues seen through a session: inside a transaction the transactional context does the work, else the store. */
public abstract class AbstractQueueSession implements QueueSession {
    private final QueueProvider queueProvider;
    private final MuleContext muleContext;
    public AbstractQueueSession(QueueProvider queueProvider, MuleContext muleContext) { this.queueProvider = queueProvider; this.muleContext = muleContext; }
    protected MuleContext getMuleContext() { return muleContext; }
    protected abstract QueueTransactionContext getTransactionalContext();
    public Queue getQueue(String name) {
        final QueueStore store = queueProvider.getQueue(name);
        return new Queue() {
            public void put(Serializable item) throws InterruptedException { offer(item, Long.MAX_VALUE); }
            public boolean offer(Serializable item, long timeout) throws InterruptedException {
                QueueTransactionContext tx = getTransactionalContext();
                if (tx != null) return tx.offer(store, item, timeout);
                return store.offer(item, 0, timeout);
            }
            public Serializable take() throws InterruptedException { return poll(Long.MAX_VALUE); }
            public Serializable poll(long timeout) throws InterruptedException {
                QueueTransactionContext tx = getTransactionalContext();
                return tx != null ? tx.poll(store, timeout) : store.poll(timeout);
            }
            public Serializable peek() throws InterruptedException {
                QueueTransactionContext tx = getTransactionalContext();
                return tx != null ? tx.peek(store) : store.peek();
            }
            public void untake(Serializable item) throws InterruptedException {
                QueueTransactionContext tx = getTransactionalContext();
                if (tx != null) tx.untake(store, item); else store.untake(item);
            }
            public void clear() throws InterruptedException {
                QueueTransactionContext tx = getTransactionalContext();
                if (tx != null) tx.clear(store); else store.clear();
            }
            public int size() {
                QueueTransactionContext tx = getTransactionalContext();
                return tx != null ? tx.size(store) : store.getSize();
            }
            public String getName() { return store.getName(); }
        };
    }
    public abstract void begin() throws ResourceManagerException;
    public abstract void commit() throws ResourceManagerException;
    public abstract void rollback() throws ResourceManagerException;
}
