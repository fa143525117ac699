// Stand-in for the runtime host type org.mule.runtime.core.internal.transaction.xa.XaTransactionFactory: called members only.
package org.mule.runtime.core.internal.transaction.xa;

import org.mule.runtime.core.api.transaction.TransactionFactory;
public class XaTransactionFactory implements TransactionFactory {
  @Override public boolean isTransacted() { return true; }
}
