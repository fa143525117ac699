// Stand-in for the older-generation host's org.mule.api.transaction.Transaction: called members only.
package org.mule.api.transaction;

public interface Transaction {
    int getTimeout();

    /**
     * No-op defaults; the host's interface declares these abstract.
     */
    default void begin() throws TransactionException { }

    default void commit() throws TransactionException { }

    default void rollback() throws TransactionException { }

    default boolean hasResource(Object key) { return false; }

    default Object getResource(Object key) { return null; }

    default boolean supports(Object key, Object resource) { return false; }

    default void bindResource(Object key, Object resource) throws TransactionException {
        throw new TransactionException(new UnsupportedOperationException("bindResource"));
    }
    default String getId() { return null; }

    default boolean isXA() { return false; }

    default void setRollbackOnly() { }
}
