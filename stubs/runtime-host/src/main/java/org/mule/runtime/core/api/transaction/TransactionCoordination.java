// Stand-in for the runtime host type org.mule.runtime.core.api.transaction.TransactionCoordination: called members only.
// The transaction bound to the current thread.
package org.mule.runtime.core.api.transaction;

public final class TransactionCoordination {
  private static final TransactionCoordination INSTANCE = new TransactionCoordination();
  private static final ThreadLocal<Object> TRANSACTION = new ThreadLocal<>();
  private TransactionCoordination() {}
  public static boolean isTransactionActive() { return TRANSACTION.get() != null; }
  public static TransactionCoordination getInstance() { return INSTANCE; }
  public Transaction getTransaction() {
    Object transaction = TRANSACTION.get();
    return transaction instanceof Transaction ? (Transaction) transaction : null;
  }
  public void bindTransaction(Transaction transaction) { TRANSACTION.set(transaction); }
  /**
   * Argument ignored here; Mule rejects a mismatched transaction.
   */
  public void unbindTransaction(Transaction transaction) { TRANSACTION.remove(); }
}
