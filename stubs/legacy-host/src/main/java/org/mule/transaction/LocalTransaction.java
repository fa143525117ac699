// Stand-in for the older-generation host's single-resource transactions (org.mule.transaction.*): bound to the thread
// while it runs; committing or rolling back tells the context's TransactionNotification listeners, which do the
// resource's part.
package org.mule.transaction;

import org.mule.api.MuleContext;
import org.mule.api.transaction.Transaction;
import org.mule.context.notification.TransactionNotification;

public class LocalTransaction implements Transaction {
    private final String id = java.util.UUID.randomUUID().toString();
    private final MuleContext muleContext;
    private final int timeout;
    private boolean rollbackOnly;

    public LocalTransaction(MuleContext muleContext, int timeout) {
        this.muleContext = muleContext;
        this.timeout = timeout;
    }

    public String getId() { return id; }
    public int getTimeout() { return timeout; }
    public void setRollbackOnly() { rollbackOnly = true; }
    public boolean isRollbackOnly() { return rollbackOnly; }

    public void commit() { muleContext.fireNotification(new TransactionNotification(this, TransactionNotification.TRANSACTION_COMMITTED)); }

    public void rollback() { muleContext.fireNotification(new TransactionNotification(this, TransactionNotification.TRANSACTION_ROLLEDBACK)); }
}
