/*
 * Overrides getTransactionFactory so the inherited transactional message processors factory bean
 * gets its transactions from TransactionCollectionFactory.
 */
package com.garletia.mule.transaction;

import org.mule.api.transaction.TransactionFactory;
import org.mule.config.spring.factories.TransactionalMessageProcessorsFactoryBean;

public class MultiTxTransactionalMessageProcessorFactoryBean extends TransactionalMessageProcessorsFactoryBean
{
    @Override
    protected TransactionFactory getTransactionFactory()
    {
        // A new factory is created on every call.
        return new TransactionCollectionFactory();
    }

}
