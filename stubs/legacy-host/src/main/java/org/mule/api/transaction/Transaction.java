// Stand-in for the older-generation host's org.mule.api.transaction.Transaction: called members only.
package org.mule.api.transaction;

public interface Transaction {
    int getTimeout();

    void begin() throws TransactionException;

    void commit() throws TransactionException;

    void rollback() throws TransactionException;

    boolean hasResource(Object key);

    Object getResource(Object key);

    boolean supports(Object key, Object resource);

    void bindResource(Object key, Object resource) throws TransactionException;
}
