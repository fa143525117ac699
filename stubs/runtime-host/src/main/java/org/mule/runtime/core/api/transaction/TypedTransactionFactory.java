// Stand-in for the runtime host type org.mule.runtime.core.api.transaction.TypedTransactionFactory: called members only.
package org.mule.runtime.core.api.transaction;

import org.mule.runtime.api.tx.TransactionType;
/** A transaction factory for one transaction type; the host finds them by SPI. */
public interface TypedTransactionFactory extends TransactionFactory {
  TransactionType getType();
}
