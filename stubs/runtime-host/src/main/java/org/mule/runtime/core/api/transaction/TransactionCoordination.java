// Stand-in for the runtime host type org.mule.runtime.core.api.transaction.TransactionCoordination: called members only.
package org.mule.runtime.core.api.transaction;

public final class TransactionCoordination {
  private static final ThreadLocal<Object> TRANSACTION = new ThreadLocal<>();
  private TransactionCoordination() {}
  public static boolean isTransactionActive() { return TRANSACTION.get() != null; }
}
