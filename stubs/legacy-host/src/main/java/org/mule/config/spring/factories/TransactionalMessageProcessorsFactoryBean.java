// Stand-in for the older-generation host's org.mule.config.spring.factories.TransactionalMessageProcessorsFactoryBean: called members only.
package org.mule.config.spring.factories;

import org.mule.api.transaction.TransactionFactory;

/** Builds a transactional block around its processors, with the transaction factory below. */
public abstract class TransactionalMessageProcessorsFactoryBean {
    protected abstract TransactionFactory getTransactionFactory();
}
