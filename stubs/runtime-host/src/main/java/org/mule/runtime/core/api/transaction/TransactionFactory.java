// Stand-in for the runtime host type org.mule.runtime.core.api.transaction.TransactionFactory: called members only.
package org.mule.runtime.core.api.transaction;

public interface TransactionFactory {
  boolean isTransacted();
}
