// Stand-in for the older-generation host's org.mule.transaction.TransactionCoordination: called members only.
package org.mule.transaction;

import org.mule.api.transaction.Transaction;

/** The transaction bound to this thread. */
public final class TransactionCoordination {
    private static final TransactionCoordination INSTANCE = new TransactionCoordination();
    private final ThreadLocal<Transaction> transactions = new ThreadLocal<>();
    public static TransactionCoordination getInstance() { return INSTANCE; }
    public Transaction getTransaction() { return transactions.get(); }
    public void bindTransaction(Transaction transaction) { transactions.set(transaction); }
    /**
     * Clears any bound transaction whatever the argument, unlike the host, which throws if it
     * differs.
     */
    public void unbindTransaction(Transaction transaction) { transactions.remove(); }
    /** Rolls back the transaction bound to this thread, if any. */
    public void rollbackCurrentTransaction() throws org.mule.api.transaction.TransactionException {
        Transaction transaction = transactions.get();
        if (transaction != null) transaction.rollback();
    }
}
