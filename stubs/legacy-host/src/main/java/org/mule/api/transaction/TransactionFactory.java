// Stand-in for the older-generation host's org.mule.api.transaction.TransactionFactory: called members only.
package org.mule.api.transaction;

import org.mule.api.MuleContext;

public interface TransactionFactory {
    Transaction beginTransaction(MuleContext muleContext) throws TransactionException;

    boolean isTransacted();
}
