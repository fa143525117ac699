// Stand-in for the runtime host's per-thread transaction binding.
package org.mule.runtime.core.api.transaction;

public final class TransactionCoordination {

  private static final TransactionCoordination INSTANCE = new TransactionCoordination();
  private final ThreadLocal<Transaction> transactions = new ThreadLocal<>();

  public static TransactionCoordination getInstance() {
    return INSTANCE;
  }

  public Transaction getTransaction() {
    return transactions.get();
  }

  public void bindTransaction(Transaction transaction) {
    transactions.set(transaction);
  }

  public void unbindTransaction(Transaction transaction) {
    transactions.remove();
  }
}
