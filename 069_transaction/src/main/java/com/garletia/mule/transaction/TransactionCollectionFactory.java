/*
 * Hands Mule SingleResourceCollectionTransaction instances, each built on the caller's MuleContext
 * and begun before it is returned; the factory always reports itself as transacted.
 */
package com.garletia.mule.transaction;

import org.mule.api.MuleContext;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transaction.TransactionFactory;

public class TransactionCollectionFactory implements TransactionFactory
{
    @Override
    public Transaction beginTransaction(MuleContext muleContext) throws TransactionException
    {
        final SingleResourceCollectionTransaction txCollection;
        txCollection = new SingleResourceCollectionTransaction(muleContext);
        // Begun here, so callers receive an already active transaction, and a TransactionException
        // thrown by begin reaches the caller.
        txCollection.begin();

        return txCollection;
    }

    @Override
    public boolean isTransacted()
    {
        return true;
    }

}
